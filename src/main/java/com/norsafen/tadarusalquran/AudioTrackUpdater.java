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
		audio.removeDialog(3);
		Audio104295.setTrackInfo(audio, item, info);
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
