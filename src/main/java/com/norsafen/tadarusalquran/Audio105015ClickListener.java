package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when a button of the track info dialog is pressed, so the activity no
 * longer treats that dialog as open.
 */
final class Audio105015ClickListener implements DialogInterface.OnClickListener {

	final Audio105015 audio;
	
	Audio105015ClickListener(Audio105015 audio) {
		this.audio = audio;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
