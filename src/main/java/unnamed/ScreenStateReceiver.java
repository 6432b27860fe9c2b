/*
 * Tracks from system broadcasts whether the screen is on and whether a dream is running. After
 * each broadcast it passes itself to every registered listener so they can read the updated flags.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashSet;

public final class ScreenStateReceiver extends BroadcastReceiver {

    public boolean screenOn = true;
    public boolean dreaming = false;
    public final HashSet<ScreenListener> listeners = new HashSet<>();

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && intent.getAction().equals(Intent.ACTION_DREAMING_STARTED)) {
            dreaming = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && intent.getAction().equals(Intent.ACTION_DREAMING_STOPPED)) {
            dreaming = false;
        }
        // Listeners are notified for every received intent, including actions that changed no
        // flag.
        for (ScreenListener listener : this.listeners) {
            listener.onScreenChanged(this);
        }
    }

    public interface ScreenListener {
        void onScreenChanged(ScreenStateReceiver receiver);
    }

}
