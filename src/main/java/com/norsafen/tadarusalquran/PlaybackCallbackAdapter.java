/*
 * Forwards playback callbacks for one item to Audio119999. Metadata opens the track info, and two
 * error codes record the failing URL.
 */
package com.norsafen.tadarusalquran;

final class PlaybackCallbackAdapter implements PlaybackCallback {
    final Audio119999 owner;
    final AudioItem item;

    PlaybackCallbackAdapter(Audio119999 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // ERROR_HTTP falls through to the next case, so both codes store the URL. Any other code
        // is ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP: {
            }
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: {
                this.owner.errorUrl = url;
                break;
            }
            default: {
            }
        }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }
}
