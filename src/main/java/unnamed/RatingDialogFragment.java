/*
 * Message dialog with a rating bar below the message. The bar is inflated from a layout set as the
 * dialog's custom view and is looked up after the dialog is shown.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.RatingBar;

import org.syretra.app.tinycore.R;

public class RatingDialogFragment  extends MessageDialogFragment {

    public static final class RatingBuilder<T extends RatingBuilder<T>> extends BaseMessageBuilder<T> {
        @Override
        protected final Class<? extends AlertDialogFragment> getFragmentClass() {
            return RatingDialogFragment.class;
        }
    }

    public RatingBar ratingBar;

    @Override
    public final AlertDialog.Builder buildDialog(AlertDialog.Builder builder, Bundle arguments, Bundle savedInstanceState) {
        builder = super.buildDialog(builder, arguments, savedInstanceState);
        builder.setView(R.layout.dialog_view_rating_bar);
        return builder;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // DialogFragment.onStart shows the dialog, so the view can be found only after
        // super.onStart; ratingBar stays null before then.
        ratingBar = (RatingBar) getDialog().findViewById(R.id.ratingBar);
    }
}
