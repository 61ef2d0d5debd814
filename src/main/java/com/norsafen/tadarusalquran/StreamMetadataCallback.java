/*
 * Passes the stream status fetched for an item back to the activity. On an HTTP error, or when the
 * page is not a status page, it records the failing URL on the activity instead.
 */
package com.norsafen.tadarusalquran;

/** Audio105366's receiver of the stream status read by MetadataFetchTask. */
final class StreamMetadataCallback implements PlaybackCallback {
    final Audio105366 audio;
    final AudioItem item;

    StreamMetadataCallback(Audio105366 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // The item is passed along so that the activity can show the status for the track it was
        // fetched for.
        Audio105366.callPostTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes store the URL in lastHtml; every other code is ignored.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                audio.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
