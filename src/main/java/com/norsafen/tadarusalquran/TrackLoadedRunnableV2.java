/*
 * Shows dialog 2 with basic info for item in Audio145736. Dialog 3 is dropped and the pending item
 * and load task cleared, then the title and description come from the item, the other fields are
 * blanked, and the scroll offset is reset.
 */
package com.norsafen.tadarusalquran;

final class TrackLoadedRunnableV2 implements Runnable {
  final Audio145736 activity;
  final AudioItem item;

  TrackLoadedRunnableV2(final Audio145736 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio145736.clearPendingItem(activity);
    Audio145736.clearLoadTask(activity);
    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    Audio145736.resetTrackInfoScrollY(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
