package unnamed;

import org.syretra.app.tinycore.R;

public final class ProDialogs {

    /**
     * Shows a cancelable two-button dialog, with its message rendered as HTML in a small font,
     * under the tag "dialog-fullversion".
     */
    public static void showGetProDialog(FragmentHost host) {
        SimpleDialog.SimpleDialogBuilder builder = new SimpleDialog.SimpleDialogBuilder();
        builder.setTitle(R.string.dialog_get_pro_title);
        builder.setMessageResId(R.string.dialog_get_pro_message);
        builder.setPositiveButton(R.string.dialog_get_pro_positive);
        builder.setNegativeButton(R.string.dialog_get_pro_negative);
        builder.setCancelable(true);
        builder.setAsHtml();
        builder.setSmallFont();
        DialogUtils.showDialog(host, "dialog-fullversion", SimpleDialog.class, builder.getArguments());
    }

}
