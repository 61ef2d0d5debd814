/*
 * Handles cancellation of the dialog shown while track metadata is fetched: it cancels the running
 * metadata task, drops the pending item and removes dialog 3.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class Audio104865CancelListener implements DialogInterface.OnCancelListener {

	final Audio104865 audio;
	
	Audio104865CancelListener(Audio104865 audio) {
		this.audio = audio;
	}
	@Override
	public final void onCancel(DialogInterface di) {
		// Nothing happens once the task has finished and cleared its own reference.
		if (audio.metadataTask != null) {
			audio.metadataTask.cancel(true);
			audio.pendingTrackItem = null;
			audio.metadataTask = null;
			audio.removeDialog(3);
		}
	}
}
