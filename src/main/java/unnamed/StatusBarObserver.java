/*
 * Adds itself to the window manager on construction as a window 1 pixel wide and full height,
 * pinned to the top-left corner. After each layout pass it checks whether its top is at screen y
 * 0. When that answer changes, it updates atScreenTop and tells the listener. The caller must call
 * removeView to take the window away.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * An invisible full-height window strip. It is laid out below the status bar while that shows, so
 * its top reaching the screen's top means the system has hidden the bar.
 */
public final class StatusBarObserver extends View {
    /**
     * Starts false, so a first layout at y 0 reports a change with shown false, while a first
     * layout below the bar reports nothing.
     */
    public boolean atScreenTop = false;
    public StatusBarListener listener;
    private final WindowManager windowManager;
    private final int[] location = new int[2];

    public interface StatusBarListener {
        void onStatusBarVisibilityChanged(boolean shown);
    }

    public StatusBarObserver(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The window is 1 pixel wide and MATCH_PARENT tall, with its type from
        // DisplayUtils.WINDOW_TYPE. The flags let focus and touches go to the windows beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, WindowManager.LayoutParams.MATCH_PARENT,
                DisplayUtils.WINDOW_TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager.addView(this, params);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getLocationOnScreen(location);
        // location[1] is the view's top on screen; 0 means nothing is laid out above it.
        boolean screenTop = location[1] == 0;
        if (screenTop != atScreenTop) {
            atScreenTop = screenTop;
            if (listener != null) {
                // shown is true when the strip has moved off the top of the screen.
                listener.onStatusBarVisibilityChanged(!screenTop);
            }
        }
    }

    public void removeView() {
        try {
            // The window manager throws IllegalArgumentException when the view is not attached,
            // for example on a second call. The exception is printed and ignored.
            windowManager.removeView(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
