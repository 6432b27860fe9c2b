/*
 * Keeps the latest battery readings from ACTION_BATTERY_CHANGED broadcasts in public fields of one
 * shared instance that other code reads directly. Each update clears cachedSummary so a reader
 * knows to rebuild its summary.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.text.TextUtils;

public final class BatteryReceiver extends BroadcastReceiver {
    private static volatile BatteryReceiver instance = null;

    public float temperature = 0.0f;
    public float batteryLevel = 0.0f;
    public String technology;
    public int plugType = 0;
    public int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
    public String cachedSummary;

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the lock makes sure only one is created.
     */
    public static BatteryReceiver getInstance() {
        BatteryReceiver v = instance;
        if (v == null) {
            synchronized (BatteryReceiver.class) {
                v = instance;
                if (v == null) {
                    v = new BatteryReceiver();
                    instance = v;
                }
            }
        }
        return v;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // The extra is in tenths of a degree Celsius, so 312 becomes 31.2.
            this.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
            float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            this.plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            this.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Technology is read only on the first broadcast and stored as "-" when absent or
            // empty.
            if (this.technology == null) {
                this.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                if (this.technology == null || TextUtils.isEmpty(this.technology)) {
                    this.technology = "-";
                }
            }
            // Missing extras yield -1, which leaves the level at 0; otherwise it is a fraction,
            // e.g. level 45 of scale 100 gives 0.45.
            if (level < 0.0f || scale <= 0.0f) {
                this.batteryLevel = 0.0f;
            } else {
                this.batteryLevel = level / scale;
            }
            this.cachedSummary = null;
        }
    }
}
