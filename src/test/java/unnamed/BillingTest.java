/*
 * Robolectric tests of buying the full version, seen from the main screen and from the service.
 * Each test starts the main activity and drives a purchase, either through InAppBillingService or
 * through the activity's purchase callbacks. It then checks the dialogs shown by fragment tag, the
 * drawer entries and the Pro profile's title in the list. It also checks how many monitors the
 * service loads while the Pro profile is chosen: one when locked, two when unlocked.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.syretra.app.tinycore.Host;
import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.activity.TinycoreMain;
import org.syretra.app.tinycore.service.TinycoreService;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Always set, because every test calls start(); tearDown relies on that.
     */
    private ActivityController<TinycoreMain> controller;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Host.stopAll();
    }

    private TinycoreMain start() {
        controller = Robolectric.buildActivity(TinycoreMain.class).setup();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the visible list rows for the first title beginning with "Pro". Locked, the title
     * carries a " PRO" suffix, so the text returned tells locked from unlocked.
     */
    private static String proTitle(TinycoreMain main) {
        ListView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            String title = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
            if (title.startsWith("Pro")) return title;
        }
        throw new AssertionError("no Pro profile shown");
    }

    /**
     * Points currentProfileId at the stored profile named Pro; if no profile has that name, the
     * preference is left as it was.
     */
    private static void useProProfile() {
        for (Profile profile : ProfileStorage.listProfiles(Host.app())) {
            if (profile.name.equals("Pro")) {
                Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).edit().putInt("currentProfileId", profile.id).commit();
            }
        }
    }

    @Test
    public void unpaidThePurchaseFlowEndsWithAnErrorAndEverythingStaysLocked() throws Exception {
        // Locked, the list turns a chosen advanced profile back to the default one.
        useProProfile();
        TinycoreMain main = start();
        // Locked, the stored Pro choice is reset and -1 is read back as the current profile id.
        assertEquals(-1, new AppPreferences(main).getCurrentProfileId());
        ProDialogs.showGetProDialog(main.getSupportFragmentManager());
        idle();
        DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog-fullversion");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog-billing-error"));
        assertTrue(Host.drawerEntries(main).contains("Get pro"));
        assertEquals("Pro PRO", proTitle(main));
        // And the service shows the default profile for an advanced one.
        useProProfile();
        TinycoreService.enable(Host.app());
        Host.runServices();
        // One monitor means the service loaded the default profile instead of the two-monitor Pro
        // one.
        assertEquals(1, Host.service(TinycoreService.class).settings.monitors.size());
    }

    @Test
    public void aPurchaseUnlocksThanksTheUserAndShowsTheAdvancedProfile() throws Exception {
        TinycoreMain main = start();
        TinycoreService.enable(Host.app());
        Host.runServices();

        // The purchase is made while the activity is paused and is taken up when it resumes.
        controller.pause();
        InAppBillingService.purchase(Host.app(), "full_version");
        idle();
        controller.resume();
        idle();

        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog-thanks"));
        assertFalse(Host.drawerEntries(main).contains("Get pro"));
        assertEquals("Pro", proTitle(main));
        assertTrue(main.verify() && main.isVerified());

        // The service shows an advanced profile once it is started with the full version.
        useProProfile();
        // Disabling and then enabling restarts the service, so it loads the profile again with the
        // full version owned.
        TinycoreService.disable(Host.app());
        Host.runServices();
        TinycoreService.enable(Host.app());
        Host.runServices();
        assertEquals(2, Host.service(TinycoreService.class).settings.monitors.size());
    }

    @Test
    public void purchaseErrorCodes() {
        TinycoreMain main = start();

        // Code 1 shows no error dialog, code 4 shows a toast, and code 6 shows the error dialog
        // and keeps the Get pro entry.
        main.onPurchaseError(1);
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog-billing-error"));

        main.onPurchaseError(4);
        idle();
        assertEquals("The full version cannot be bought right now.", ShadowToast.getTextOfLatestToast());

        main.onPurchaseError(6);
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog-billing-error"));
        assertTrue(Host.drawerEntries(main).contains("Get pro"));

        // 7: the store says the product is owned already.
        InAppBillingService.purchase(Host.app(), "full_version");
        ProDialogs.showGetProDialog(main.getSupportFragmentManager());
        idle();
        // The button handler is called directly with the offer fragment. With the product already
        // owned, the full version unlocks and the Get pro entry goes away.
        main.onButtonClick((AlertDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog-fullversion"), DialogInterface.BUTTON_POSITIVE);
        idle();
        assertFalse(Host.drawerEntries(main).contains("Get pro"));
    }
}
