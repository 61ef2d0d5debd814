/*
 * Forwards every broadcast it receives to the activity's cache-status refresh, ignoring the
 * intent's action and extras.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio119999AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio119999 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.updateCacheStatus();
	}
}
