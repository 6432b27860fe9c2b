/*
 * Base screen class. onResumeFragments calls the showPendingDialogs hook after the fragments have
 * resumed, so subclasses can show dialogs there. verify compares a stored preference with a fixed
 * value, and verificationFlags alone decides isVerified.
 */
package unnamed;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: dialogs that wait until fragments may be shown, and the full-version
 * check.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 7 while the full-version state of this screen is trusted.
     */
    protected int verificationFlags = 7;

    /**
     * True when the stored "Key" is the one that a purchase writes.
     */
    public final boolean verify() {
        // The stored value is compared with what StringDecoder.decode returns for the literal. Any
        // difference, including a missing key read as the default, gives false.
        return new AppPreferences(this).prefs.getString("Key", "")
                .equals(StringDecoder.decode("BQFXBgcCU1VQVwABB1BcXF1UBgVTUFZRBwIFU1QBVFJRUF1dU1ACUlBQBlNWVQYCVldXB1NWAFMFUgICAVZWVA=="));
    }

    public final boolean isVerified() {
        // verificationFlags is protected, so a subclass that sets any value other than 7 makes
        // this false.
        return verificationFlags == 7;
    }

    /**
     * Called once the fragments of this screen may show dialogs.
     */
    protected void showPendingDialogs() {
    }

    @Override
    protected void onResumeFragments() {
        // super runs first so that the fragments are resumed before the hook shows any dialog
        // through them.
        super.onResumeFragments();
        showPendingDialogs();
    }
}
