/*
 * Launches the app's launcher activity in Robolectric with native graphics, lays out its window,
 * prints the visible texts and saves a rendering. If the screen contains a `DrawerLayout`, the
 * drawer is opened and that view is printed and saved too. `Host.reset` must come first, so the
 * screen shows no running service.
 */
package org.syretra.app.tinycore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command of the README (not part of the test run): starts the launcher activity that
 * the manifest names, prints the texts it shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on a device just started, no service of the app runs.
        Host.reset();
        // The intent is limited to this package, and the first activity it resolves to is taken;
        // `get(0)` throws if the manifest has no launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activityClass.getName() + ":");
        show(root, "target/start.png");
        // The first `DrawerLayout` in the window, searched depth first; screens without one get
        // only the first image.
        DrawerLayout drawer = find(root, DrawerLayout.class);
        if (drawer != null) {
            // Opened without animation and then idled, so the second layout already shows the
            // drawer fully open.
            drawer.openDrawer(Gravity.START, false);
            ShadowLooper.idleMainLooper();
            System.out.println("Its drawer:");
            show(root, "target/start-drawer.png");
        }
    }

    private static void show(View root, String png) throws Exception {
        // An exact 1080 by 1920 size is forced on the window each time, so both images share that
        // size whatever the configured display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory has to exist; `FileOutputStream` does not create it. The quality
        // 100 has no effect for lossless PNG.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png);
    }

    /**
     * Returns the view itself if it matches, otherwise the first match in depth-first child order,
     * or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped along with their whole subtree, so only texts a
        // user could see are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and line breaks become spaces so that each text prints on one
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
