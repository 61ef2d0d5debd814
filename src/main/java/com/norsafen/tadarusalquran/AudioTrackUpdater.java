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
		audio.updateTrackMetadata(item, info);
		audio.updatePlaylistBackground();
		audio.metadataUpdated = true;
		audio.showDialog(2);
		audio.scrollIntoViewLater(item.getIndex());
	}
}
