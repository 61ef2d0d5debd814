/*
 * Relays playback callbacks for one AudioItem to Audio120003, passing metadata through
 * deliverMetadata with the item attached.
 */
package com.norsafen.tadarusalquran;

final class PlaybackErrorListener implements PlaybackCallback {
    final Audio120003 activity;
    final AudioItem item;

    PlaybackErrorListener(Audio120003 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio120003.deliverMetadata(activity, item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            // Only the HTTP and not-a-status-page error codes store the URL in lastHtml; all other
            // codes are dropped.
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                activity.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
