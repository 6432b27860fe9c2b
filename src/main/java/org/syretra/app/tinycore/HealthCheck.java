package org.syretra.app.tinycore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.syretra.app.tinycore.service.TinycoreService;

import unnamed.AppPreferences;

/**
 * Periodically checks whether the TinycoreService is running. When it is not, the service is
 * started again or, if the user has not enabled it, the periodic check is canceled.
 */
public final class HealthCheck extends BroadcastReceiver {

    /**
     * scheduleAlarm and cancelAlarm must use this same request code and intent, or cancel would
     * not match the scheduled alarm.
     */
    private static final int PENDING_INTENT_REQ_CODE = 43285332;

    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PENDING_INTENT_REQ_CODE, new Intent(context, HealthCheck.class), PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }

    public static void scheduleAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PENDING_INTENT_REQ_CODE, new Intent(context, HealthCheck.class), PendingIntent.FLAG_CANCEL_CURRENT);
        // The first check is due immediately, then repeats about every fifteen minutes.
        // ELAPSED_REALTIME does not wake the device, so checks can be deferred while it sleeps.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean running = TinycoreService.isRunning();

        // A running service needs nothing.
        if(!running) {
            boolean userEnabled = AppPreferences.isUserEnabled(context);
            boolean temporaryDisabled = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).getBoolean("temporaryDisabled", false);

            if(userEnabled) {
                // A restart happens unless the permission watch holds the service stopped
                // ("temporaryDisabled").
                if(!temporaryDisabled) {
                    TinycoreService.startTinycore(context);
                }
            } else {
                // With the user setting off there is nothing to watch, so the repeating alarm
                // removes itself.
                cancelAlarm(context);
            }
        }
    }

}
