/*
 * Receives a TrackInfo for a single AudioItem and fills the Audio106122 activity's track info
 * fields from it. The title and url are taken from the item itself, and trackInfoShoutcast is
 * always set to an empty string. After the scroll position is reset, the flag is set and loading
 * info is cleared, dialog 2 is shown.
 */
package com.norsafen.tadarusalquran;

final class PlaybackInfoListenerAlt
        implements MetadataCallback
{
    final Audio106122 activity;
    final AudioItem item;

    PlaybackInfoListenerAlt(Audio106122 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        Audio106122.resetTrackInfo(activity);
        activity.trackInfoTitle = item.getTitle();
        // When trackInfo is null, artist, album and year become empty strings rather than null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        Audio106122.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Audio106122.clearLoadingInfo(activity);
        activity.showDialog(2);
    }
}
