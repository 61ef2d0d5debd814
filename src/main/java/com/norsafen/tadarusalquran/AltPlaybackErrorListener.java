/*
 * Relays playback callbacks for one AudioItem to Audio125627, sending metadata to showMetadata
 * together with the item.
 */
package com.norsafen.tadarusalquran;

final class AltPlaybackErrorListener implements PlaybackCallback {
    final Audio125627 activity;
    final AudioItem item;

    AltPlaybackErrorListener(Audio125627 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.showMetadata(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            // Only the HTTP and not-a-status-page codes record the failing URL in lastHtml; every
            // other code is ignored.
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                activity.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
