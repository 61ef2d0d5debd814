/*
 * Runnable that swaps the "getting track info" dialog for the track-info dialog once metadata is
 * ready. It fills in the info and resets the scroll position to the top.
 */
package com.norsafen.tadarusalquran;

final class AudioTrackUpdater implements Runnable 
{
    final Audio104295 audio;
	final AudioItem item;
	final StreamMetadata info;
	
	AudioTrackUpdater(Audio104295 audio, AudioItem item, 
		StreamMetadata info) 
	{
		this.audio = audio;
		this.item = item;
		this.info = info;
	}
	
	public void run() 
	{
		audio.removeDialog(Audio104295.DIALOG_GETTING_TRACK_INFO);
		Audio104295.setTrackInfo(audio, item, info);
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio104295.DIALOG_TRACK_INFO);
	}
}
