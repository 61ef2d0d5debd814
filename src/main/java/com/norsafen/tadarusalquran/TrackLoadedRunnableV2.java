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
    activity.clearTrackInfo();
    activity.displayTrackInfo();
    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoPath = item.getPath();
    activity.buildTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
