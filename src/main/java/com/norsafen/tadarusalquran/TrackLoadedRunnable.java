/*
 * Shows dialog 2 with basic info for item in Audio125627. Dialog 3 is dropped and the old info and
 * load state cleared, then the title and url come from the item, artist, album, year and shoutcast
 * are blanked, and the views are filled by populateTrackInfo.
 */
package com.norsafen.tadarusalquran;

final class TrackLoadedRunnable implements Runnable {
  final Audio125627 activity;
  final AudioItem item;

  TrackLoadedRunnable(final Audio125627 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.resetLoadState();
    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoUrl = item.getUrl();
    activity.populateTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
