/*
 * Receives track metadata for one item and shows it in dialog 2 of Audio145736. Dialog 3 is
 * removed, the pending item is cleared, the title and description come from the item, and artist,
 * album and year come from the callback data.
 */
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
    Audio145736.clearPendingItem(activity);
    activity.trackInfoTitle = item.getTitle();

    // A null result still opens the dialog, with artist, album and year left blank.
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
    activity.trackInfoDescription = item.getDescription();
    Audio145736.resetTrackInfoScrollY(activity);
    activity.showingTrackInfo = true;
    // The load task is cleared only after every field is set, just before showDialog(2).
    Audio145736.clearLoadTask(activity);
    activity.showDialog(2);
  }
}
