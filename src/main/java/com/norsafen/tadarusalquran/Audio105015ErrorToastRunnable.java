/*
 * Removes the track loading dialog and shows a long toast saying that track info could not be
 * fetched.
 */
package com.norsafen.tadarusalquran;

import android.widget.Toast;

final class Audio105015ErrorToastRunnable implements Runnable {

	final Audio105015 audio;
	
	Audio105015ErrorToastRunnable(Audio105015 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio105015.DIALOG_GETTING_TRACK);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
