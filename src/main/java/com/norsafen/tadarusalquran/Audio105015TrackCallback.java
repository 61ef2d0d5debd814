package com.norsafen.tadarusalquran;

final class Audio105015TrackCallback implements PlaybackCallback {

	final Audio105015 audio;
	final AudioItem item;
	
	Audio105015TrackCallback(Audio105015 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.applyMetadata(item, metadata);
	}
	@Override
	public final void onError(String track, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastBad7Html = track;
				break;
			default:
				break;
		}
	}
}
