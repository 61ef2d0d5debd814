/*
 * Tells apart the ringtone service's success and error broadcasts by their action string, holding
 * the activity it was built for.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106122SetRingtoneReceiver extends BroadcastReceiver {
	// This Activity
	final Audio106122 activity;
	
	public Audio106122SetRingtoneReceiver(Audio106122 activity) {
		this.activity = activity;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.norsafen.tadarusalquran.SetRingtoneService.ERROR".equals(action)) {
        }
	}
}
