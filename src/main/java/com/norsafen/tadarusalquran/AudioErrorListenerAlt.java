/*
 * Handles playback callbacks for a single AudioItem shown in an Audio106122 activity. Incoming
 * metadata goes to the activity's postTrackInfo instance method, paired with the stored item. Of
 * the error codes, only ERROR_HTTP and ERROR_NOT_STATUS_PAGE have an effect: each records the url
 * in lastHtml.
 */
package com.norsafen.tadarusalquran;

final class AudioErrorListenerAlt
        implements PlaybackCallback
{
    final Audio106122 activity;
    final AudioItem item;

    AudioErrorListenerAlt(Audio106122 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        activity.postTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        switch (errorCode)
        {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                activity.lastHtml = url;
                break;
            // Any other error code changes nothing.
            default:
                break;
        }
    }
}
