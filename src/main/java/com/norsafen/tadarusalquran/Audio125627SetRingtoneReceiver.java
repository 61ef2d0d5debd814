/*
 * Broadcast receiver tied to an Audio125627 player, which is passed in at construction. It checks
 * each incoming action against the ringtone service's RINGTONE_SET and ERROR action names.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio125627SetRingtoneReceiver extends BroadcastReceiver {
	final Audio125627 player;

	public Audio125627SetRingtoneReceiver(Audio125627 context) {
		this.player = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both outcomes are currently ignored
		if (!"com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.norsafen.tadarusalquran.SetRingtoneService.ERROR".equals(action);
		}
	}
}
