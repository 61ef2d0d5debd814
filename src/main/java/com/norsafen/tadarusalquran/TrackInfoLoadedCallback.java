/*
 * Fills the activity's track-info fields from one item and its fetched result, then shows
 * DIALOG_TRACK_INFO. The progress dialog is removed and the loader reference cleared first, and
 * the pending item is cleared just before the dialog opens.
 */
package com.norsafen.tadarusalquran;

final class TrackInfoLoadedCallback implements MetadataCallback {
    TrackInfoLoadedCallback(Audio104295 activity,AudioItem item)
    {
      this.activity=activity;
      this.item=item;
    }

    final Audio104295 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.activity.removeDialog(Audio104295.DIALOG_GETTING_TRACK_INFO);
      this.activity.trackInfoLoader = null;
      this.activity.trackInfoTitle = this.item.getTitle();

      // A null result gives empty artist, album and year strings; the shoutcast field is blanked
      // either way.
      if (trackInfo != null)
      {
        this.activity.trackInfoArtist = trackInfo.getArtist();
        this.activity.trackInfoAlbum = trackInfo.getAlbum();
        this.activity.trackInfoYear = trackInfo.getYear();
      }
      else
      {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingTrackItem = null;
      this.activity.showDialog(Audio104295.DIALOG_TRACK_INFO);
    }
  }
