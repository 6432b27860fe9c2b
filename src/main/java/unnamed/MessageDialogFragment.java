/*
 * Adds a message to the base alert dialog. The text comes from messageResId or message and is
 * optionally parsed as HTML, and a flag can shrink its font to 14sp. BaseMessageBuilder stays
 * generic so that subclass builders can add their own keys while keeping these setters.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class MessageDialogFragment extends AlertDialogFragment {

    public static abstract class BaseMessageBuilder<T extends BaseMessageBuilder<T>> extends Builder<T> {

        public final T setMessageResId(final int resId){
            arguments.putInt("messageResId", resId);
            return (T) this;
        }

        public final T setAsHtml() {
            arguments.putBoolean("setAsHtml", true);
            return (T) this;
        }

        public final T setSmallFont() {
            arguments.putBoolean("smallFont", true);
            return (T) this;
        }

        @Override
        protected Class<? extends AlertDialogFragment> getFragmentClass() {
            return MessageDialogFragment.class;
        }
    }

    public static final class MessageBuilder extends BaseMessageBuilder<MessageBuilder> { }

    @Override
    public AlertDialog.Builder buildDialog(AlertDialog.Builder builder, Bundle arguments, Bundle savedInstanceState) {
        builder = super.buildDialog(builder, arguments, savedInstanceState);

        final CharSequence text = getText("message");
        // Without a message, the dialog keeps only its title and buttons.
        if(text != null) {
            boolean setAsHtml = arguments.getBoolean("setAsHtml", false);
            if(setAsHtml) {
                // HTML parsing goes through toString, so any styling already carried by a
                // CharSequence message is dropped before parsing.
                builder.setMessage(Html.fromHtml(text.toString()));
            } else {
                builder.setMessage(text);
            }
        }

        return builder;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final boolean smallFont = getArguments().getBoolean("smallFont", false);
        // Looks up the platform's message TextView inside the dialog; the size is given in scaled
        // pixels.
        if (smallFont) {
            ((TextView) getDialog().findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }
}
