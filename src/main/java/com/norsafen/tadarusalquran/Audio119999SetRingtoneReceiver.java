/*
 * Receives the set-ringtone service's broadcasts for the Audio119999 activity that is passed to
 * the constructor. onReceive tells a success from an error only by the action string, and neither
 * outcome changes the activity.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio119999SetRingtoneReceiver extends BroadcastReceiver {
	final Audio119999 activity;

	public Audio119999SetRingtoneReceiver(Audio119999 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// nothing is shown for this broadcast
		} else if ("com.norsafen.tadarusalquran.SetRingtoneService.ERROR".equals(action)) {
			// nothing is shown for this broadcast
		}
	}
}
