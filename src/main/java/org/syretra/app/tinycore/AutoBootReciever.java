/*
 * Starts TinycoreService after the device finishes booting, but only when auto start is enabled in
 * the stored settings and the service isn't already running. The dreaming start and stop actions
 * are matched but do nothing.
 */
package org.syretra.app.tinycore;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.syretra.app.tinycore.settings.Settings;

public class AutoBootReciever extends BroadcastReceiver{
	
	@Override
	@SuppressLint("InlinedApi")
	public void onReceive(Context context, Intent intent) {
		if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())){
			// Settings are initialized here before any Settings instance is built, just as the
			// activity does in onCreate, because at boot no activity has run yet.
			Settings.initialize(context);
			boolean runAtStartup = new Settings(context).isAutoStartEnabled();
			
			if(!TinycoreService.isServiceRunning(context, TinycoreService.class) && runAtStartup)
				context.startService(new Intent(context, TinycoreService.class));
			
		} else if("android.intent.action.DREAMING_STOPPED".equals(intent.getAction())){
			
		} else if("android.intent.action.DREAMING_STARTED".equals(intent.getAction())){
			
		}
	}
	
}
