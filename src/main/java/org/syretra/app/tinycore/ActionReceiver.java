/*
 * Broadcast receiver that turns two custom intent actions into service calls. The START action
 * calls TinycoreService.enable and the STOP action calls disable; any other action does nothing.
 */
package org.syretra.app.tinycore;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.syretra.app.tinycore.service.TinycoreService;

public class ActionReceiver extends BroadcastReceiver {

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        if("org.syretra.app.tinycore.START".equals(intent.getAction())){
            TinycoreService.enable(context);
        }else if("org.syretra.app.tinycore.STOP".equals(intent.getAction())){
            TinycoreService.disable(context);
        }
    }
}
