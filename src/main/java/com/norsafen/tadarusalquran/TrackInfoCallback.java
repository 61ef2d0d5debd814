/*
 * Fills the Audio120003 track-info fields from fetched info for one item, then removes dialog 3
 * and shows dialog 2.
 */
package com.norsafen.tadarusalquran;

final class TrackInfoCallback implements MetadataCallback {
    final Audio120003 activity;
    final AudioItem item;

    TrackInfoCallback(Audio120003 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio120003.clearPendingInfoItem(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year set to empty strings.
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
        activity.trackInfoDescription = item.getDescription();
        Audio120003.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        // The info task is cleared only after every field is filled and the flag is set, just
        // before the dialog opens.
        Audio120003.clearInfoTask(activity);
        activity.showDialog(2);
    }
}
