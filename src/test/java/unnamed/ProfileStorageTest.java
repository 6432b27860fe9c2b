/*
 * Robolectric tests of profiles stored one per file under files/profiles, as "<id>.json" or, in
 * older formats, under the bare id. Tests also write files by hand to cover broken JSON, the
 * conversion of older line-based files and the import of older preferences into a profile. The
 * application start has already saved three default profiles with ids 0 to 2, and every count and
 * id here assumes that.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Profiles through ProfileStorage and the JSON resolver that the Application installs from App's
 * adapter factory.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileStorageTest {
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dir = new File(context.getFilesDir(), "profiles");
    }

    private static void write(File file, String text) throws IOException {
        // Creates the profiles directory first, since a test may write before anything has been
        // saved.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> names(List<Profile> profiles) {
        List<String> names = new ArrayList<>();
        for (Profile p : profiles) names.add(p.name);
        return names;
    }

    @Test
    public void savesAndLoadsATwoPanelProfileWithHexColours() throws IOException {
        Profile profile = new Profile();
        profile.setName("Two");
        profile.monitors.get(0).backgroundColor = 0x8000FF00;
        PanelConfig cpu = new PanelConfig();
        cpu.type = 1;
        cpu.weight = 2;
        profile.addMonitor(cpu);

        int id = ProfileStorage.save(context, profile);

        // The start saved the default profiles 0 to 2, so the lowest free id is 3.
        assertEquals(3, id);
        String json = new String(Files.readAllBytes(new File(dir, "3.json").toPath()), StandardCharsets.UTF_8);
        // Colours are written as lowercase "#aarrggbb" strings, and the untouched foreground keeps
        // its default white.
        assertTrue(json, json.contains("\"backgroundColor\":\"#8000ff00\""));
        assertTrue(json, json.contains("\"foregroundColor\":\"#ffffffff\""));
        Profile loaded = ProfileStorage.load(context, 3);
        // Loading gives a profile equal to the saved one, with its id taken from the file.
        assertEquals(profile, loaded);
        assertEquals(3, loaded.id);
        assertTrue(names(ProfileStorage.listProfiles(context)).contains("Two"));
        assertTrue(ProfileStorage.deleteProfile(context, 3));
        assertFalse(new File(dir, "3.json").exists());
    }

    @Test
    public void startSavesTheDefaultProfilesOnce() {
        assertEquals(3, ProfileStorage.listProfiles(context).size());
        // Calling it again finds the defaults present and adds none.
        AppPreferences.createDefaultProfiles(context);
        assertEquals(3, ProfileStorage.listProfiles(context).size());
        assertTrue(names(ProfileStorage.listProfiles(context)).contains("Pro"));
    }

    @Test
    public void brokenJsonFailsToLoadAndIsLeftOutOfTheList() throws IOException {
        // A truncated document and a colour that is not hex both make load throw IOException, and
        // listProfiles skips them, so the count stays at three. An id with no file throws too.
        write(new File(dir, "7.json"), "{\"name\": ");
        write(new File(dir, "8.json"), "{\"name\":\"Bad colour\",\"monitors\":[{\"backgroundColor\":\"green-ish\"}]}");
        for (int id : new int[]{7, 8}) {
            try {
                ProfileStorage.load(context, id);
                fail("profile " + id + " loaded");
            } catch (IOException expected) {
            }
        }
        assertEquals(3, ProfileStorage.listProfiles(context).size());
        try {
            ProfileStorage.load(context, 9);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void olderLineFormatsLoadAndMigrateToJsonOnce() throws IOException {
        // The versioned format with the id constructor: read as it is, and the JSON file wins.
        Profile versioned = new Profile();
        versioned.setName("Versioned");
        write(new File(dir, "5"), versioned.toString());
        assertEquals("Versioned", ProfileStorage.load(context, 5).name);

        // The unversioned format: a width of -1 means percentage width.
        write(new File(dir, "6"), "Old\nOld one\n-1\n4\n1\n53\ntrue\n2\n0,0,-12434878,-1,1.0,-2\n1,0,-1,-16777216,2.0,-1\n");
        // Parsed directly, a width of -1 becomes percentageBasedWidth with width 100, and the two
        // comma-separated monitor lines give two monitors.
        Profile old = Profile.fromString("Old\nOld one\n-1\n4\n1\n53\ntrue\n2\n0,0,-12434878,-1,1.0,-2\n1,0,-1,-16777216,2.0,-1\n");
        assertTrue(old.percentageBasedWidth);
        assertEquals(100, old.width);
        assertEquals(2, old.monitors.size());
        // Text that cannot be parsed gives null rather than an exception.
        assertEquals(null, Profile.fromString("Bad\n\nwide\n"));

        SharedPreferences prefs = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);
        // Removing the flag makes migrateLegacy run again.
        prefs.edit().remove("versionedProfiles").commit();
        ProfileStorage.migrateLegacy(context);

        // Migration rewrites file 6 as JSON under the same id, deletes the old file, keeps the
        // monitors unchanged and sets the flag.
        assertFalse(new File(dir, "6").exists());
        Profile migrated = ProfileStorage.load(context, 6);
        assertEquals("Old", migrated.name);
        assertEquals(old.monitors, migrated.monitors);
        assertTrue(prefs.getBoolean("versionedProfiles", false));

        // Once flagged, a new old-style file stays as it is.
        write(new File(dir, "10"), "Later\n\n50\n2\n0\n53\nfalse\n1\n0,0,-12434878,-1,1.0,-2\n");
        // With the flag set, migration does nothing, so file 10 stays in the old format.
        ProfileStorage.migrateLegacy(context);
        assertTrue(new File(dir, "10").exists());
    }

    @Test
    public void importsTheVersionTwoPreferencesAsAProfile() {
        SharedPreferences prefs = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);
        // Clearing the import flag lets the import run. ViewWidth is in pixels, and the monitors
        // string holds one valid entry and one broken one.
        prefs.edit().remove("autoImportedV2ToV3").putBoolean("AutoBoot", false).putInt("ViewWidth", 300)
                .putBoolean("ViewFullWidth", false).putString("monitors", "1,0,-1,-16777216,1.0,-2;broken").commit();

        AppPreferences.importLegacyPreferences(context);

        Profile imported = null;
        for (Profile p : ProfileStorage.listProfiles(context)) {
            if (p.name.equals("Auto imported")) imported = p;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // The pixel width is converted to dp and truncated; 300 px at a density of 2 gives 150.
        assertEquals((int) (300 / density), imported.width);
        // The broken entry is dropped, leaving one monitor of type 1.
        assertEquals(1, imported.monitors.size());
        assertEquals(1, imported.monitors.get(0).type);
        // The old AutoBoot key is removed by the import, and its false value leaves the boot
        // receiver disabled.
        assertFalse(prefs.contains("AutoBoot"));
        assertFalse(org.syretra.app.tinycore.AutoBootReceiver.isEnabled(context));
    }
}
