/*
 * Displays dialog 2 for an item that has no extra details. Dialog 3 is removed and the track info
 * and loading info are reset. The title and url are copied from the item, while artist, album,
 * year and shoutcast are set to empty strings. The scroll offset is then reset and
 * showingTrackInfo is set to true.
 */
package com.norsafen.tadarusalquran;

final class ShowTrackRunnableAlt
        implements Runnable
{
    final Audio106122 activity;
    final AudioItem item;

    ShowTrackRunnableAlt(Audio106122 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audio106122.resetTrackInfo(this.activity);
        Audio106122.clearLoadingInfo(this.activity);
        this.activity.trackInfoTitle = item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoUrl = item.getUrl();
        Audio106122.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
