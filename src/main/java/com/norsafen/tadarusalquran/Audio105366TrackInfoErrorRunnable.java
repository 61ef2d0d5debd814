package com.norsafen.tadarusalquran;

/** The track's file could not be read: shows the track info from the playlist alone. */
final class Audio105366TrackInfoErrorRunnable implements Runnable {
    final Audio105366 activity;
    final AudioItem item;

    Audio105366TrackInfoErrorRunnable(Audio105366 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Empty metadata leaves only the playlist's fields to show. The progress dialog is removed
     * before the info dialog opens.
     */
    @Override
    public final void run() {
        activity.removeDialog(Audio105366.DIALOG_GET_TRACK_INFO);
        Audio105366.setTrackInfo(activity, item, StreamMetadata.empty());
        Audio105366.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio105366.DIALOG_TRACK_INFO);
    }
}
