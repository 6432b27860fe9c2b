/*
 * An accessibility service that watches window changes for three system package installer
 * permission screens. On entering one of them, it marks the app temporarily disabled in
 * AppPreferences and stops TinycoreService. On the next window change to any other screen, it
 * clears that mark and restarts TinycoreService only if the user has it enabled. The
 * inPermissionDialog flag makes each transition act once, so repeated events on the same side do
 * nothing.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.view.accessibility.AccessibilityEvent;

import org.syretra.app.tinycore.service.TinycoreService;

public class PermissionWatchService extends AccessibilityService {
    private static final String TAG = PermissionWatchService.class.getSimpleName();
    /**
     * True from entering a matched permission screen until the next window-state change to another
     * screen. It is held per service instance only.
     */
    private boolean inPermissionDialog = false;

    @Override
    public void onInterrupt() {
    }

    @Override
    @TargetApi(16)
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.packageNames = null;
        // Every event type is asked for, but only window state changes are handled below. A
        // null packageNames means events from all packages.
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Events of one type are delivered at most once per 100 ms.
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // The package name and class name are joined with a slash and compared exactly against
            // the three activity names. Any other screen, including windows of other apps, counts
            // as leaving the dialog.
            String activity = event.getPackageName() + "/" + event.getClassName();
            if ("com.google.android.packageinstaller/com.android.packageinstaller.PackageInstallerActivity".equals(activity) || "com.google.android.packageinstaller/com.android.packageinstaller.permission.ui.ManagePermissionsActivity".equals(activity) || "com.android.packageinstaller/com.android.packageinstaller.permission.ui.ManagePermissionsActivity".equals(activity)) {
                if (!this.inPermissionDialog) {
                    this.inPermissionDialog = true;
                    AppPreferences.setTemporaryDisabled(this, true);
                    TinycoreService.stopTinycore(this);
                }
            } else if (this.inPermissionDialog) {
                this.inPermissionDialog = false;
                AppPreferences.setTemporaryDisabled(this, false);
                // Leaving the dialog restarts the service only when the user's own setting has it
                // enabled.
                if (AppPreferences.isUserEnabled(this)) {
                    TinycoreService.startTinycore(this);
                }
            }
        }
    }
}
