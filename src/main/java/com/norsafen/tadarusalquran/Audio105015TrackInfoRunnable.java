package com.norsafen.tadarusalquran;

/**
 * Opens the track info dialog for an item with no fetched metadata. It closes the loading dialog
 * and clears the task and pending item references, then fills only the title and description from
 * the item. Artist, album, year and the shoutcast field are blanked so values from an earlier
 * track are not shown.
 */
final class Audio105015TrackInfoRunnable implements Runnable {

	final Audio105015 audio;
	final AudioItem item;
	
	Audio105015TrackInfoRunnable(Audio105015 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio105015.DIALOG_GETTING_TRACK);
		audio.metadataTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		// Reset so the dialog opens scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio105015.DIALOG_TRACK_INFO);
	}
}
