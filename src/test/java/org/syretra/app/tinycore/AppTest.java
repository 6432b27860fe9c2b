/*
 * Checks that `App.onCreate` ends the process when the app is not signed as expected. A security
 * manager turns the exit call into an exception, so the test can catch it and read the status.
 */
package org.syretra.app.tinycore;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * App itself, with its signature check, refuses to run on any but the maker's signature.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Extends `SecurityException` so that `checkExit` may throw it and it travels up out of the
     * exit call unchanged, carrying the status.
     */
    static final class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void appEndsTheProcessWhenTheSignatureDoesNotMatch() {
        App app = new App();
        // `Application.attach` is not public, so reflection gives the app its base context;
        // `onCreate` would otherwise run with no context.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, Host.app().getBaseContext()));
        SecurityManager before = System.getSecurityManager();
        // `checkPermission` allows everything, so only the exit is intercepted; without it,
        // restoring the old manager in `finally` and the rest of the run could be refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
        try {
            app.onCreate();
            // Reached only if `onCreate` returns without trying to exit.
            fail("App ran without a matching signature");
        } catch (ExitTrapped exit) {
            // The app is expected to end with status 0.
            assertEquals(0, exit.status);
        } finally {
            // Restored in every case, so later tests in the same JVM exit and run normally.
            System.setSecurityManager(before);
        }
    }
}
