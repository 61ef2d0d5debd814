/*
 * On every audio-cache broadcast, asks the activity to save its playback state; the activity field
 * must be assigned before registration.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106122AudioCacheServiceReceiver extends BroadcastReceiver {
	// This Activity
	Audio106122 activity;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		activity.savePlaybackState();
	}
}
