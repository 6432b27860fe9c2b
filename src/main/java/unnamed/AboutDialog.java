/*
 * Shows an about message. The constructor stores the title and the close button as arguments, and
 * buildDialog lets the base class apply them before adding the app name and the installed version
 * as the message.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import org.syretra.app.tinycore.R;

/**
 * Names the app and its installed version.
 */
public final class AboutDialog extends MessageDialogFragment {

    public AboutDialog() {
        setArguments(new MessageBuilder().setTitle(R.string.menu_main_about)
                .setPositiveButton(R.string.dialog_button_close).getArguments());
    }

    @Override
    public AlertDialog.Builder buildDialog(AlertDialog.Builder builder, Bundle arguments, Bundle savedInstanceState) {
        builder = super.buildDialog(builder, arguments, savedInstanceState);
        String version;
        try {
            // Flag 0 asks for no extra package details, since only versionName and versionCode are
            // read. For example, name "1.2" and code 12 give "1.2 (12)".
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager cannot find this package, the message ends in "-" instead of
            // a version.
            version = "-";
        }
        builder.setMessage(getString(R.string.app_name) + " " + version);
        return builder;
    }
}
