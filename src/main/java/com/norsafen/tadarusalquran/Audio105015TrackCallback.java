package com.norsafen.tadarusalquran;

/**
 * Playback callback for one item: metadata is passed to the activity together with that item, and
 * some errors are recorded.
 */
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
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
			// For both an HTTP error and a response that is not a status page, the failing URL is
			// kept in lastBad7Html; all other codes are ignored.
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
				audio.lastBad7Html = url;
				break;
			default:
				break;
		}
	}
}
