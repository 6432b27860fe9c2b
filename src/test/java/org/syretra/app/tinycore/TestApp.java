/*
 * Stands in for the app's `Application` class in tests and repeats its setup without the signature
 * check. It gets the Moshi instance from `App`'s private static factory and installs it as the
 * `Locator`'s resolver. Then, in order, it imports the old preferences, migrates the stored
 * profiles and creates the default profiles.
 */
package org.syretra.app.tinycore;

import android.app.Application;

import com.squareup.moshi.Moshi;

import java.lang.reflect.Method;

import unnamed.AppPreferences;
import unnamed.Locator;
import unnamed.ProfileStorage;
import unnamed.MoshiResolver;

/**
 * The test side's Application: all that App.onCreate does except the signature check, which can
 * never pass here. The JSON resolver comes from App's own factory.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        try {
            // The factory is private, so it is looked up and made accessible; `invoke` with a null
            // receiver works only because it is static.
            Method factory = App.class.getDeclaredMethod("createJsonAdapterFactory");
            factory.setAccessible(true);
            Locator.setResolver(new MoshiResolver((Moshi) factory.invoke(null)));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure stops the app's creation, so no test runs without a resolver.
            throw new IllegalStateException(e);
        }
        // The resolver is installed before the preference and profile steps, which may need it for
        // JSON.
        super.onCreate();
        AppPreferences.importLegacyPreferences(this);
        ProfileStorage.migrateLegacy(this);
        AppPreferences.createDefaultProfiles(this);
    }
}
