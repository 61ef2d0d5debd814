/*
 * Opens the Audio120003 track-info dialog for one item without fetched details. It removes dialog
 * 3 and clears the pending item and the info task. It takes the title and description from the
 * item, blanks artist, album, year and shoutcast, resets the scroll offset and shows dialog 2.
 */
package com.norsafen.tadarusalquran;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio120003 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio120003 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio120003.clearPendingInfoItem(activity);
        Audio120003.clearInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio120003.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
