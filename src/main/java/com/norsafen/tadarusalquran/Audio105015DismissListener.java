package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog is cancelled, for example with the back key,
 * which the click listener does not cover.
 */
final class Audio105015DismissListener implements DialogInterface.OnCancelListener {

	final Audio105015 audio;
	
	Audio105015DismissListener(Audio105015 audio) {
		this.audio = audio;
	}
	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
