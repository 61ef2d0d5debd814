/*
 * Takes fetched track info for one AudioItem, fills the Audio125627 track-info fields, then swaps
 * dialog 3 for dialog 2.
 */
package com.norsafen.tadarusalquran;

final class AltTrackInfoCallback implements MetadataCallback {
    final Audio125627 activity;
    final AudioItem item;

    AltTrackInfoCallback(Audio125627 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.getTitle();
        // A null info still opens the dialog, with artist, album and year as empty strings. The
        // title and URL always come from the item.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetLoadState();
        activity.showDialog(2);
    }
}
