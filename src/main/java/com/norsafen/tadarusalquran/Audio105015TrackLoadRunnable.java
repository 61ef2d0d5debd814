package com.norsafen.tadarusalquran;

/**
 * Shows track info for an item from metadata already obtained: it closes the loading dialog, lets
 * the activity fill the fields through fillTrackInfo and opens the dialog scrolled to the top.
 */
final class Audio105015TrackLoadRunnable implements Runnable {

	final Audio105015 audio;
	final AudioItem item;
	final StreamMetadata metadata;
	
	Audio105015TrackLoadRunnable(Audio105015 audio, AudioItem item, StreamMetadata metadata) {
		this.audio = audio;
		this.item = item;
		this.metadata = metadata;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio105015.DIALOG_GETTING_TRACK);
		audio.fillTrackInfo(item, metadata);

		// Set after fillTrackInfo, so the top position applies even if filling changed the scroll
		// value.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio105015.DIALOG_TRACK_INFO);
	}
}
