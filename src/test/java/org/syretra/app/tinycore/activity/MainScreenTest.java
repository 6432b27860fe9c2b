/*
 * Drives the main screen through an `ActivityController`: the switch and the title, the profile
 * list, the drawer entries, the debug dialog opened by repeated long presses, and the start-count
 * dialogs. Each test begins from `Host.reset`, so no service is running. `tearDown` ends the last
 * activity and stops every service the test left.
 */
package org.syretra.app.tinycore.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.syretra.app.tinycore.Host;
import org.syretra.app.tinycore.R;


import unnamed.AboutDialog;
import unnamed.DebugInfoDialog;
import unnamed.ProfileListFragment;
import unnamed.RatingDialogFragment;
import unnamed.SettingsFragment;
import unnamed.SystemInfoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Holds only the activity started last; tests that start several end the earlier ones
     * themselves.
     */
    private ActivityController<TinycoreMain> controller;

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() {
        // Null when a test never started the screen.
        if (controller != null) controller.pause().stop().destroy();
        Host.stopAll();
    }

    private TinycoreMain start() {
        controller = Robolectric.buildActivity(TinycoreMain.class).setup();
        return controller.get();
    }

    @Test
    public void startShowsTheSwitchTheActiveProfileAndTheProfileList() {
        TinycoreMain main = start();

        // With no service running the switch reads "Disabled", and the title puts the active
        // profile's name on a second line.
        assertEquals("Disabled", ((TextView) main.findViewById(R.id.enable_switch)).getText().toString());
        assertEquals("Active profile:\nDefault", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileListFragment);
        ListView profiles = main.findViewById(R.id.list);
        // The three profiles present at start, which the other tests call RAM, Battery and Pro.
        assertEquals(3, profiles.getAdapter().getCount());
        // Only the text entries count, in drawer order; items of other kinds are not part of the
        // list.
        assertEquals(java.util.Arrays.asList("Get pro", "Profiles", "Settings", "System info", "About", "More apps"), Host.drawerEntries(main));
    }

    @Test
    public void drawerEntriesOpenTheirPagesAndDialogs() {
        TinycoreMain main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        Host.clickDrawer(main, "Settings");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
        Host.clickDrawer(main, "System info");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SystemInfoFragment);
        Host.clickDrawer(main, "Profiles");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileListFragment);
        // Opening a page closes the drawer.
        assertTrue(!drawer.isDrawerOpen(main.findViewById(R.id.left_drawer)));

        Host.clickDrawer(main, "About");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog-about") instanceof AboutDialog);

        Host.clickDrawer(main, "Get pro");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog-fullversion"));

        Host.clickDrawer(main, "More apps");
        // "More apps" launches an activity instead of changing the content, and it is sent to the
        // store app's package.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://search?q=pub:Sample Studio", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void sixLongPressesOnAboutOpenTheDebugInfo() {
        TinycoreMain main = start();
        ListView list = main.findViewById(R.id.left_drawer);
        // Turns an index in the text entries into an adapter position, assuming exactly one item
        // of another kind comes before About; for example, About is entry 4 and adapter position
        // 5.
        int about = Host.drawerEntries(main).indexOf("About") + 1;
        // Five long presses, each followed by an idle, must not show the dialog; only the sixth
        // does.
        for (int i = 0; i < 5; i++) {
            main.onItemLongClick(list, null, about, 0);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(main.getSupportFragmentManager().findFragmentByTag("debug-dialog"));
        }
        main.onItemLongClick(list, null, about, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("debug-dialog") instanceof DebugInfoDialog);
    }

    @Test
    public void everyFourthStartAsksForARatingOrOffersTheFullVersion() {
        android.content.SharedPreferences prefs = Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);
        // Stored as 2, so the next start is the third and shows nothing, and the start after it is
        // the fourth, which offers the full version.
        prefs.edit().putInt("startUpCount", 2).commit();
        TinycoreMain main = start();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog-fullversion"));
        // The screen is ended before each new start, so every start goes through the full activity
        // lifecycle again.
        controller.pause().stop().destroy();

        main = start();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog-fullversion"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog-rate"));
        controller.pause().stop().destroy();

        // From 7 the next start is the eighth, which asks for a rating rather than offering the
        // full version.
        prefs.edit().putInt("startUpCount", 7).commit();
        main = start();
        RatingDialogFragment rate = (RatingDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog-rate");
        // Five stars confirmed with the positive button send the user to the app's page in the
        // store.
        rate.ratingBar.setRating(5);
        ((android.support.v7.app.AlertDialog) rate.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=org.syretra.app.tinycore", shadowOf(main).getNextStartedActivity().getDataString());
        controller.pause().stop().destroy();

        // Once rated, the 16th start offers the full version instead.
        prefs.edit().putInt("startUpCount", 15).commit();
        // From 15 the next start is the sixteenth, which would ask for a rating if the app had not
        // been rated.
        main = start();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog-rate"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog-fullversion"));
    }
}
