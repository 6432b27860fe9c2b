/*
 * Checks whether an accessibility service name appears in the system's colon-separated list of
 * enabled accessibility services. It returns false when the setting is missing or when no entry
 * matches exactly.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Iterator;

public final class AccessibilityUtils {
    public static boolean isServiceEnabled(Context context, String name) {
        String enabledServices = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices != null) {
            // Each piece between colons is compared with equals, so a partial name or a name in
            // different letter case does not count as a match.
            TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            splitter.setString(enabledServices);
            Iterator<String> iterator = splitter.iterator();
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
            } while (!name.equals(iterator.next()));
            return true;
        }
        return false;
    }
}
