/*
 * Starts the service after boot when the user has enabled it. Other code can use the two static
 * methods to switch this receiver on or off as a component, and the package manager keeps that
 * setting across reboots.
 */
package org.syretra.app.tinycore;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.syretra.app.tinycore.service.TinycoreService;

import unnamed.AppPreferences;

public class AutoBootReceiver extends BroadcastReceiver {

    public static void setEnabled(Context context, boolean enabled){
        ComponentName bootReceiver = new ComponentName(context, AutoBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app's running process alive while the component state changes.
        pm.setComponentEnabledSetting(bootReceiver, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

    }

    public static boolean isEnabled(Context context){
        ComponentName bootReceiver = new ComponentName(context, AutoBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // A receiver that has never been toggled is in the default state and counts as enabled.
        // Only an explicit DISABLED state returns false.
        return pm.getComponentEnabledSetting(bootReceiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

    }

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && AppPreferences.isUserEnabled(context)){
            TinycoreService.startTinycore(context);
        }
    }
}
