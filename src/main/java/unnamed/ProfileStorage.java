/*
 * Saves, loads, lists and deletes profiles as files in a "profiles" folder under the app's files
 * directory, each file named by its id. "<id>.json" holds the Locator.describe text, and a bare
 * "<id>" file holds the line-based form. Reads try the .json file first and fall back to the bare
 * one, and a successful save deletes the bare file with the same id. migrateLegacy converts bare
 * files once, guarded by a shared-preferences flag, by parsing each one and saving it as .json.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.moshi.JsonDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProfileStorage {

    public static final FilenameFilter digitsFilter;
    public static final FilenameFilter profileFileFilter;

    static {
        digitsFilter = new FilenameFilter() {

            // A single Matcher, reset for each name, accepts names made only of digits.
            private final Matcher digitsMatcher = Pattern.compile("^[0-9]+$").matcher("");

            @Override
            public final boolean accept(File file, String s) {
                return digitsMatcher.reset(s).matches();
            }

        };
        profileFileFilter = new FilenameFilter() {

            // Accepts both "<digits>" and "<digits>.json", so listings see both storage forms.
            private final Matcher profileFileMatcher = Pattern.compile("^[0-9]+(\\.json)?$").matcher("");

            @Override
            public final boolean accept(File file, String s) {
                return profileFileMatcher.reset(s).matches();
            }

        };
    }

    public static int save(Context context, Profile profile) throws IOException {
        File file;
        int choice = -1;
        // A profile with an id overwrites its own file. A profile without one gets the smallest
        // non-negative number not used by any existing file name; for example, files 0.json, 1 and
        // 3.json give 2. The profile's id field is left unchanged, and the caller gets the chosen
        // id as the return value.
        if (profile.id != -1) {
            choice = profile.id;
            file = profileFile(context, profile.id);
        } else {
            File folder = profilesDir(context);
            folder.mkdirs();
            File[] files = folder.listFiles(profileFileFilter);
            HashSet<Integer> fileNames = new HashSet<>(files.length);
            for (File f : files) {
                String full = f.getName().toLowerCase();
                if (full.endsWith(".json")) {
                    String simpleName = full.substring(0, full.length() - 5);
                    fileNames.add(Integer.parseInt(simpleName));
                } else {
                    fileNames.add(Integer.parseInt(f.getName()));
                }
            }
            int i = 0;
            while (choice == -1) {
                if (!fileNames.contains(i)) {
                    choice = i;
                } else {
                    i++;
                }
            }
            file = profileFile(context, choice);
        }
        file.getParentFile().mkdirs();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(Locator.describe(profile).getBytes("UTF-8"));
            fos.flush();
            // The bare file is deleted only after the write succeeds, so a failed write leaves it
            // in place.
            legacyProfileFile(context, choice).delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return choice;
    }

    public static Profile load(Context context, int profileId) throws IOException {
        if (profileId == -1) {
            throw new FileNotFoundException("A profile should never have '-1' as id!");
        }
        File file = profileFile(context, profileId);
        // With no .json file, the bare file is read; if that is missing too, opening it throws
        // FileNotFoundException. JsonDataException is wrapped as IOException only on the .json
        // branch.
        if (!file.exists()) {
            file = legacyProfileFile(context, profileId);
            return readFile(file);
        } else {
            try {
                return readFile(file);
            } catch (JsonDataException e) {
                throw new IOException(e);
            }
        }
    }

    private static Profile readFile(File file) throws IOException {
        // Reads up to the length the file reported, stopping early at end of stream; the buffer
        // size is file.length() cast to int.
        byte[] buf = new byte[(int) file.length()];
        int len = buf.length;
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            int bytesRead = 0;
            while (bytesRead < len) {
                int toRead = len - bytesRead;
                int read = is.read(buf, bytesRead, toRead);
                if (read != -1) {
                    bytesRead += read;
                } else {
                    break;
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
        String name = file.getName().toLowerCase();
        Profile p;
        // The extension picks the parser: .json goes to Profile.fromJson and a bare name goes to
        // the versioned text constructor. In both cases the id comes from the digits of the file
        // name.
        if (name.endsWith(".json")) {
            String simpleName = name.substring(0, name.length() - 5);
            int id = Integer.parseInt(simpleName);
            p = Profile.fromJson(id, new String(buf, "UTF-8"));
        } else {
            int id = Integer.parseInt(file.getName());
            p = new Profile(id, new String(buf, "UTF-8"));
        }
        return p;
    }

    public static void migrateLegacy(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);
        // Runs once: the flag is written after the loop no matter what happened to individual
        // files, so files that failed are not retried.
        if (sharedPreferences.contains("versionedProfiles")) {
            return;
        }

        File folder = profilesDir(context);
        folder.mkdirs();
        File[] files = folder.listFiles(digitsFilter);
        for (File f : files) {
            try {
                byte[] buf = new byte[(int) f.length()];
                int len = buf.length;
                FileInputStream is = null;
                try {
                    is = new FileInputStream(f);
                    int bytesRead = 0;
                    while (bytesRead < len) {
                        int toRead = len - bytesRead;
                        int read = is.read(buf, bytesRead, toRead);
                        if (read != -1) {
                            bytesRead += read;
                        } else {
                            break;
                        }
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                int id = Integer.parseInt(f.getName());
                // Bare files here go through the unversioned fromString. Files it rejects with
                // null stay in place, while saved ones lose their bare file inside save.
                Profile p = Profile.fromString(new String(buf, "UTF-8"));
                if (p != null) {
                    p.id = id;
                    save(context, p);
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // commit writes the flag synchronously, so it is stored before this method returns.
        sharedPreferences.edit().putBoolean("versionedProfiles", true).commit();
    }

    public static ArrayList<Profile> listProfiles(Context context) {
        File folder = profilesDir(context);
        folder.mkdirs();
        File[] files = folder.listFiles(profileFileFilter);
        ArrayList<Profile> profiles = new ArrayList<>(files.length);
        // Files that fail to read are logged and skipped; if both forms of one id exist, both are
        // returned.
        for (File f : files) {
            try {
                Profile p = readFile(f);
                profiles.add(p);
            } catch (JsonDataException | IOException e) {
                e.printStackTrace();
            }
        }
        return profiles;
    }

    public static boolean deleteProfile(Context context, int profileId) {
        // Returns the result of File.delete, so the result is false when neither form exists.
        File f = profileFile(context, profileId);
        if (f.exists()) {
            return f.delete();
        } else {
            return legacyProfileFile(context, profileId).delete();
        }
    }

    private static File profilesDir(Context context) {
        return new File(context.getFilesDir(), "profiles");
    }

    private static File profileFile(Context context, int id) {
        return new File(profilesDir(context), String.valueOf(id) + ".json");
    }

    @Deprecated
    private static File legacyProfileFile(Context context, int id) {
        return new File(profilesDir(context), String.valueOf(id));
    }

}
