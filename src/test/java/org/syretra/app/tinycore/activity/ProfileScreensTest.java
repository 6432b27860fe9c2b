/*
 * Runs the profile screens end to end: activating and opening profiles from the list, editing
 * layout and panel settings, the limits of the free version, deleting and discarding, and edits
 * reaching the running overlay service. Activities are opened through controllers kept in a list,
 * so `tearDown` can end any that are still alive and then stop every service. The static helpers
 * idle the main looper after each action, because dialogs and pages appear only after their posted
 * transactions run. `Host.reset` and the overlay permission come first in every test.
 */
package org.syretra.app.tinycore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.GridView;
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
import org.syretra.app.tinycore.service.TinycoreService;

import java.util.ArrayList;
import java.util.List;

import unnamed.MonitorFragment;
import unnamed.PanelConfig;
import unnamed.Profile;
import unnamed.ProfileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    /**
     * Every activity a test opens, in the order opened; `controllers.get(0)` is the first one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Grants drawing over other apps, so the overlay service can show its view.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Activities already finished by the test are skipped, as they cannot go through
            // pause, stop and destroy again.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        Host.stopAll();
    }

    private <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares profile names exactly and fails the test when none matches.
     */
    static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Profile) list.getAdapter().getItem(i)).name.equals(name)) return i;
        }
        throw new AssertionError("no profile " + name);
    }

    /**
     * The dialog under the tag, shown by the activity or by one of its fragments.
     */
    static AlertDialog dialog(android.support.v4.app.FragmentActivity activity, String tag) {
        // Idles first so a dialog requested just before is already attached. The activity's own
        // fragment manager is searched first, then each fragment's child manager until one holds
        // the tag.
        idle();
        Fragment found = activity.getSupportFragmentManager().findFragmentByTag(tag);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (found == null) found = fragment.getChildFragmentManager().findFragmentByTag(tag);
        }
        // Throws if no fragment has the tag, or if it is not a dialog fragment showing an
        // `AlertDialog`.
        return (AlertDialog) ((DialogFragment) found).getDialog();
    }

    static void click(AlertDialog dialog, int button) {
        // Idles after the click so whatever the button posts has finished.
        dialog.getButton(button).performClick();
        idle();
    }

    static Fragment page(ProfileActivity editor, int position) {
        ViewPager pager = editor.findViewById(R.id.viewpager);
        // Selects the page and idles, so that the adapter has created its fragment before the
        // lookup.
        pager.setCurrentItem(position);
        idle();
        // Looks the fragment up by the tag the support `FragmentPagerAdapter` gives it, built from
        // the pager's id and the position.
        return editor.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    @Test
    public void theListActivatesAProfileAndOpensItsEditor() {
        TinycoreMain main = open(TinycoreMain.class, null);
        ListView list = main.findViewById(R.id.list);
        int ram = indexOf(list, "RAM");

        // A tap opens an options dialog; item 0 activates the profile and item 1 opens its editor.
        list.performItemClick(null, ram, 0);
        dialog(main, "dialog-profile-options").getListView().performItemClick(null, 0, 0);
        idle();

        int id = ((Profile) list.getAdapter().getItem(ram)).id;
        // Activation is stored as the profile's id in the app's preferences and shown in the
        // title.
        assertEquals(id, Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).getInt("currentProfileId", -1));
        assertEquals("Active profile:\nRAM", ((TextView) main.findViewById(R.id.title)).getText().toString());

        list.performItemClick(null, ram, 0);
        dialog(main, "dialog-profile-options").getListView().performItemClick(null, 1, 0);
        idle();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the profile's id as its "id" extra.
        assertEquals(id, edit.getIntExtra("id", -1));
    }

    @Test
    public void editorAndMonitorEditorChangeAndSaveTheProfile() throws Exception {
        Profile stored = new Profile();
        stored.setName("Edited");
        int id = ProfileStorage.save(Host.app(), stored);
        ProfileActivity editor = open(ProfileActivity.class, ProfileActivity.createIntent(Host.app(), id));

        PreferenceFragmentCompat layout = (PreferenceFragmentCompat) page(editor, 0);
        // `callChangeListener` runs the same listener a user's change would, without the
        // preference's own stored value.
        layout.findPreference("height").callChangeListener(7);
        layout.findPreference("relative-width").callChangeListener(true);
        // Position "2" is expected to map to bottom right, and switching to a relative width sets
        // the width to 100.
        layout.findPreference("position").callChangeListener("2");
        assertEquals(7, editor.profile.height);
        assertTrue(editor.profile.percentageBasedWidth);
        assertEquals(100, editor.profile.width);
        assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT, editor.profile.gravity);
        // Back to an absolute width, which starts at 10 dp.
        layout.findPreference("relative-width").callChangeListener(false);
        // Turning relative width off again sets the width slider's minimum to 10, the absolute
        // start.
        assertEquals(10, ((android.support.v7.preference.SeekBarPreference) layout.findPreference("width")).getMin());

        MonitorFragment monitors = (MonitorFragment) page(editor, 1);
        assertEquals(1, monitors.getListView().getAdapter().getCount());
        monitors.getListView().performItemClick(null, 0, 0);
        // A tapped panel is edited in a separate activity started for a result, with the panel's
        // index as "monitorIndex".
        Intent editMonitor = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(0, editMonitor.getIntExtra("monitorIndex", -1));

        // Opened by hand with the intent the editor sent, because Robolectric does not start
        // activities.
        MonitorEditorActivity monitorEditor = open(MonitorEditorActivity.class, editMonitor);
        PreferenceFragmentCompat panel = (PreferenceFragmentCompat) monitorEditor.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        panel.findPreference("monitorType").callChangeListener("3");
        panel.findPreference("orientation").callChangeListener("1");
        // The background colour through the picker's palette.
        panel.findPreference("background-color").performClick();
        idle();
        DialogFragment picker = (DialogFragment) panel.getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        GridView palette = picker.getDialog().findViewById(R.id.gridview);
        // The palette's fifth colour is kept so the saved value can be checked against it.
        int chosen = (Integer) palette.getAdapter().getItem(4);
        // A swatch laid out to no width is drawn as nothing.
        android.view.View swatch = palette.getAdapter().getView(0, null, palette);
        // Laid out at 10 pixels wide and then at zero width, so the swatch goes through both the
        // normal and the empty layout.
        swatch.layout(0, 0, 10, 10);
        swatch.layout(0, 0, 0, 10);
        palette.performItemClick(null, 4, 4);
        idle();
        // The foreground colour through the picker's custom tab.
        panel.findPreference("foreground-color").performClick();
        idle();
        picker = (DialogFragment) panel.getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        ((android.support.design.widget.TabLayout) picker.getDialog().findViewById(R.id.tabs)).getTabAt(1).select();
        ((org.syretra.app.tinycore.view.ColorPicker) picker.getDialog().findViewById(R.id.picker)).setColor(0xC00000FF);
        click((AlertDialog) picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Going back finishes the monitor editor and leaves its result intent behind.
        monitorEditor.onBackPressed();
        idle();
        assertTrue(monitorEditor.isFinishing());
        // The result is handed to the profile editor by hand, as the system would do.
        shadowOf(editor).receiveResult(editMonitor, Activity.RESULT_OK, shadowOf(monitorEditor).getResultIntent());
        idle();
        // A monitor editor that ends without a result leaves the panels as they are.
        shadowOf(editor).receiveResult(editMonitor, Activity.RESULT_CANCELED, null);

        // Only the OK result changed the panel; the cancelled one left it as it was.
        PanelConfig edited = editor.profile.monitors.get(0);
        assertEquals(3, edited.type);
        assertEquals(1, edited.orientation);
        assertEquals(chosen, edited.backgroundColor);
        assertEquals(0xC00000FF, edited.foregroundColor);

        editor.onBackPressed();
        // Confirming the exit dialog saves the profile, which is then reloaded from storage to
        // check it.
        click(dialog(editor, "dialog-confirm-exit"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        Profile saved = ProfileStorage.load(Host.app(), id);
        assertEquals("Edited", saved.name);
        assertEquals(7, saved.height);
        assertEquals(3, saved.monitors.get(0).type);
        assertEquals(chosen, saved.monitors.get(0).backgroundColor);
    }

    @Test
    public void limitsLockedOptionsAndDiscard() throws Exception {
        TinycoreMain main = open(TinycoreMain.class, null);
        ListView list = main.findViewById(R.id.list);

        // A locked advanced profile offers the full version instead of its options.
        list.performItemClick(null, indexOf(list, "Pro"), 0);
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog-fullversion"));

        // Long press, confirmed, deletes.
        int battery = indexOf(list, "Battery");
        int batteryId = ((Profile) list.getAdapter().getItem(battery)).id;
        list.getOnItemLongClickListener().onItemLongClick(list, null, battery, 0);
        click(dialog(main, "dialog-profile-remove"), DialogInterface.BUTTON_POSITIVE);
        // Three profiles become two, and the deleted profile's file under "profiles/" is gone.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(new java.io.File(Host.app().getFilesDir(), "profiles/" + batteryId + ".json").exists());

        // The FAB opens a new profile, up to 20 profiles.
        FloatingActionButton add = main.findViewById(R.id.fab_add_profile);
        add.performClick();
        // The FAB starts the editor with no "id" extra, which means a new profile; nothing is
        // saved by this.
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra("id"));
        // The 2 profiles left plus 18 new ones make 20, the limit.
        for (int i = 0; i < 18; i++) ProfileStorage.save(Host.app(), new Profile());
        // Pause and resume the main screen before the second click, so the limit check sees the 18
        // profiles saved directly to storage.
        controllers.get(0).pause().resume();
        add.performClick();
        assertNotNull(dialog(main, "dialog-profile-limit"));

        // Locked: the editor marks the advanced options and the free version holds one panel.
        Profile stored = new Profile();
        stored.setName("Kept");
        int id = ProfileStorage.save(Host.app(), stored);
        ProfileActivity editor = open(ProfileActivity.class, ProfileActivity.createIntent(Host.app(), id));
        Preference below = ((PreferenceFragmentCompat) page(editor, 0)).findPreference("below-statusbar");
        // In the free version advanced options are disabled, and their titles end with "PRO".
        assertFalse(below.isEnabled());
        assertTrue(below.getTitle().toString().endsWith("PRO"));
        page(editor, 1);
        ((FloatingActionButton) editor.findViewById(R.id.fab)).performClick();
        idle();
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("dialog-monitor-fullversion"));
        // Adding a second panel offers the full version instead, and the profile keeps its single
        // panel.
        assertEquals(1, editor.profile.monitors.size());

        // Back and discard leaves the stored profile as it was.
        ((PreferenceFragmentCompat) page(editor, 0)).findPreference("height").callChangeListener(9);
        editor.onBackPressed();
        // The negative button discards: the editor finishes, and the height stored earlier is
        // unchanged.
        click(dialog(editor, "dialog-confirm-exit"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        assertEquals(stored.height, ProfileStorage.load(Host.app(), id).height);
    }

    @Test
    public void editsReachTheRunningOverlayAndPanelsAreAddedRemovedAndNamed() throws Exception {
        // With the full version bought, panels can be added without the offer appearing.
        InAppBillingService.purchase(Host.app(), "full_version");
        open(TinycoreMain.class, null);
        Profile stored = new Profile();
        stored.setName("Stored");
        int id = ProfileStorage.save(Host.app(), stored);
        // The new profile is made active, then the service is enabled and run so that it shows the
        // profile.
        Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).edit().putInt("currentProfileId", id).commit();
        TinycoreService.enable(Host.app());
        Host.runServices();
        TinycoreService service = Host.service(TinycoreService.class);

        ProfileActivity editor = open(ProfileActivity.class, ProfileActivity.createIntent(Host.app(), id));
        // Run again so that the editor's requests to the service are carried out and connected.
        Host.runServices();
        ((PreferenceFragmentCompat) page(editor, 0)).findPreference("height").callChangeListener(7);
        assertEquals(7, service.settings.height);
        // The overlay's height in pixels is the height in dp times the display density, cut to an
        // int; for example, 7 at density 1.5 gives 10.
        assertEquals((int) (7 * Host.app().getResources().getDisplayMetrics().density), service.overlayView.getLayoutParams().height);
        // Sent to the background: the overlay shows the stored profile again and says so.
        ActivityController<?> editing = controllers.get(controllers.size() - 1);
        // Once the editor is stopped, the service goes back to the stored profile and shows a
        // toast saying so.
        editing.pause().stop();
        assertEquals(stored.height, service.settings.height);
        assertEquals("The overlay shows the active profile Stored again.", ShadowToast.getTextOfLatestToast());
        editing.start().resume();
        Host.runServices();

        MonitorFragment monitors = (MonitorFragment) page(editor, 1);
        ((FloatingActionButton) editor.findViewById(R.id.fab)).performClick();
        idle();
        // The FAB adds a panel, the overlay shows it too, and the new panel's editor is started
        // with index 1.
        assertEquals(2, editor.profile.monitors.size());
        assertEquals(2, service.overlayView.entries.size());
        assertEquals(1, shadowOf(editor).getNextStartedActivityForResult().intent.getIntExtra("monitorIndex", -1));

        // A long press on the second panel followed by confirmation removes it from the profile,
        // the list and the overlay.
        monitors.getListView().getOnItemLongClickListener().onItemLongClick(monitors.getListView(), null, 1, 0);
        click(dialog(editor, "dialog-monitor-remove"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, editor.profile.monitors.size());
        assertEquals(1, monitors.getListView().getAdapter().getCount());
        assertEquals(1, service.overlayView.entries.size());
        // With one panel left, the first change of the stack orientation warns that it shows nothing.
        ((PreferenceFragmentCompat) page(editor, 0)).findPreference("stack-orientation").callChangeListener("1");
        // A warning dialog is expected because only one panel is left.
        assertNotNull(dialog(editor, "orientationwarning"));
        page(editor, 1);

        shadowOf(editor).clickMenuItem(R.id.menu_description);
        AlertDialog names = dialog(editor, "dialog-input-description-and-name");
        ((TextView) names.findViewById(R.id.name)).setText("Named");
        ((TextView) names.findViewById(R.id.description)).setText("Two\nlines");
        // Only OK, which applies the fields, is offered.
        assertEquals(android.view.View.GONE, names.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(names, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Named", editor.profile.name);
        // The line break in the description is replaced by a space.
        assertEquals("Two lines", editor.profile.description);

        // Ten panels are the most a profile holds.
        while (editor.profile.monitors.size() < 10) editor.profile.monitors.add(new PanelConfig());
        ((FloatingActionButton) editor.findViewById(R.id.fab)).performClick();
        TextView limit = dialog(editor, "dialog-monitor-max").findViewById(android.R.id.message);
        assertEquals("A profile holds at most 10 panels.", limit.getText().toString());
        assertEquals(10, editor.profile.monitors.size());
    }
}
