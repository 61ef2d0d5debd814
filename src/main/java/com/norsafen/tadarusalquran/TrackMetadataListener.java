package com.norsafen.tadarusalquran;

final class TrackMetadataListener implements MetadataCallback {
  final Audio145736 activity;
  final AudioItem item;

  TrackMetadataListener(final Audio145736 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo data) {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.getTitle();

    if (data != null) {
      activity.trackInfoArtist = data.getArtist();
      activity.trackInfoAlbum = data.getAlbum();
      activity.trackInfoYear = data.getYear();
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoPath = item.getPath();
    activity.buildTrackInfo();
    activity.showingTrackInfo = true;
    activity.displayTrackInfo();
    activity.showDialog(2);
  }
}
