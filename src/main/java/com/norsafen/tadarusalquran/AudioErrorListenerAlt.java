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
            case -3:
            case -1:
                activity.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
