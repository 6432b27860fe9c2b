/*
 * Shows a message dialog built from the dialog_get_pro strings: a cancelable MessageDialogFragment
 * with a title, an HTML message in small font and two buttons, handed to DialogHelper under the
 * tag "dialog-fullversion".
 */
package unnamed;

import android.support.v4.app.FragmentManager;

import org.syretra.app.tinycore.R;

public final class ProDialogs {

    public static void showGetProDialog(FragmentManager host) {
        MessageDialogFragment.MessageBuilder builder = new MessageDialogFragment.MessageBuilder();
        builder.setTitle(R.string.dialog_get_pro_title);
        builder.setMessageResId(R.string.dialog_get_pro_message);
        builder.setPositiveButton(R.string.dialog_get_pro_positive);
        builder.setNegativeButton(R.string.dialog_get_pro_negative);
        builder.setCancelable(true);
        builder.setAsHtml();
        builder.setSmallFont();
        DialogHelper.showDialog(host, "dialog-fullversion", MessageDialogFragment.class, builder.getArguments());
    }

}
