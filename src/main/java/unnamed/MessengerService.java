/*
 * Base class for services that clients reach through a Messenger. onBind returns the binder of a
 * Messenger whose ClientRegistryHandler registers clients and replies with this service instance.
 * A static flag records whether an instance is between onCreate and onDestroy.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public abstract class MessengerService extends Service {
    /**
     * The flag is static and shared by all subclasses, so it reflects whichever instance was
     * created or destroyed last.
     */
    protected static boolean running;
    private final Messenger messenger = new Messenger(new ClientRegistryHandler(this));

    static {
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }

    @Override // android.app.Service
    public void onCreate() {
        running = true;
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
