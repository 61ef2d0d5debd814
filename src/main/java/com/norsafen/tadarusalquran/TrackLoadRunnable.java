/*
 * Applies a fetched StreamMetadata for one item to Audio125627. It removes dialog 3, fills and
 * populates the track-info fields, marks track info as shown and opens dialog 2.
 */
package com.norsafen.tadarusalquran;

final class TrackLoadRunnable implements Runnable {
    final Audio125627 activity;
    final AudioItem item;
    final StreamMetadata result;

    TrackLoadRunnable(Audio125627 activity, AudioItem item, StreamMetadata result) {
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.fillTrackInfo(item, result);
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
