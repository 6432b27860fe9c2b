/*
 * Converts the default display's size from pixels into density-independent units. It gets the
 * window service from the given context and takes density from the system resource metrics.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class DisplayUtils {
  /**
   * Overlay window type: the application overlay type from API 26 on, and the older system overlay
   * type below that.
   */
  public static final int WINDOW_TYPE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

  public static Point getScreenSizeDp(Context context) {
    Point screenSize = getScreenSize(context);

    DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

    screenSize.x = (int) pxToDp(screenSize.x, dm);
    screenSize.y = (int) pxToDp(screenSize.y, dm);

    return screenSize;
  }

  public static float pxToDp(float px, DisplayMetrics dm) {
    // Divides by the density scale relative to 160 dpi; for example, 1080 px at 480 dpi gives 1080
    // / 3.0 = 360 dp.
    return px / (dm.densityDpi / 160.0F);
  }

  public static Point getScreenSize(Context context) {
    return getDisplaySize(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)));
  }

  @TargetApi(13)
  public static Point getDisplaySize(WindowManager windowManager) {
    Point point = new Point();
    windowManager.getDefaultDisplay().getSize(point);

    return point;
  }
}
