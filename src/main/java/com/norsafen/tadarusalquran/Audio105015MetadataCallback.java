/*
 * Receives the result of a metadata fetch for one playlist item. It closes the loading dialog,
 * clears the task and pending item references, copies the title and description from the item and
 * the artist, album and year from the result, and opens the track info dialog scrolled to the top.
 */
package com.norsafen.tadarusalquran;

final class Audio105015MetadataCallback implements MetadataCallback {

	final Audio105015 audio;
	final AudioItem item;
	
	Audio105015MetadataCallback(Audio105015 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio105015.DIALOG_GETTING_TRACK);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with those three fields blank.
		if (info != null) {
			audio.trackInfoArtist = info.getArtist();
			audio.trackInfoAlbum = info.getAlbum();
			audio.trackInfoYear = info.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		// Reset to 0 so the scroll runnable opens the new dialog at the top, not at the last
		// track's position.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfo = null;
		audio.showDialog(Audio105015.DIALOG_TRACK_INFO);
	}
}
