/*
 * Reacts to the user cancelling the track info loading dialog by cancelling the metadata task,
 * forgetting the track being fetched and removing the loading dialog.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class Audio105015CancelListener implements DialogInterface.OnCancelListener {

	final Audio105015 audio;
	
	Audio105015CancelListener(Audio105015 audio) {
		this.audio = audio;
	}
	@Override
	public final void onCancel(DialogInterface di) {
		// If the task already finished, its callback cleared this field and the cancel does
		// nothing.
		if (audio.metadataTask != null) {
			audio.metadataTask.cancel(true);
			audio.gettingTrackInfo = null;
			audio.metadataTask = null;
			audio.removeDialog(Audio105015.DIALOG_GETTING_TRACK);
		}
	}
}
