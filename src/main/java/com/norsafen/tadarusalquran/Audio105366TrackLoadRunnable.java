/*
 * Shows track info for an item from given metadata. It uses the activity's static helpers to fill
 * the fields and reset the scroll position, opens the info dialog, and then passes the item's URL
 * to callIsNewHtml.
 */
package com.norsafen.tadarusalquran;

final class Audio105366TrackLoadRunnable implements Runnable {

	final Audio105366 audio;
	final AudioItem item;
	final StreamMetadata metadata;
	
	Audio105366TrackLoadRunnable(Audio105366 audio, AudioItem item, StreamMetadata metadata) {
		this.audio = audio;
		this.item = item;
		this.metadata = metadata;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio105366.DIALOG_GET_TRACK_INFO);
		Audio105366.setTrackInfo(audio, item, metadata);

		Audio105366.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio105366.DIALOG_TRACK_INFO);
		// Called only after the dialog has been requested, with the URL of the item being shown.
		Audio105366.callIsNewHtml(audio, item.getUrl());
	}
}
