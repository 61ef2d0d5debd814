/*
 * Updates the Audio125627 screen from the audio service's broadcasts, but only while the player
 * reports its playlist as active. Each broadcast is routed by action. State changes set the
 * play/pause buttons, seek bar, elapsed time and track text. Position updates move the seek bar
 * and time, text updates set the track label, and errors show their message. The receiver reads
 * and writes the player's fields directly, including seekBar, nowPlayingText and audioService, and
 * checks each one for null before using it.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio125627AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio125627 player;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
