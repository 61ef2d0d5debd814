/*
 * Turns fetched track info for one item into the track-info dialog. It closes dialog 3, clears
 * metadataTask and pendingTrackItem, and copies the title and description from the item. It takes
 * artist, album and year from the result, then shows dialog 2 last, after every field is assigned.
 */
package com.norsafen.tadarusalquran;

final class PlayerInfoLoadedCallback implements MetadataCallback {
    PlayerInfoLoadedCallback(Audio104865 activity,AudioItem item)
    {
      this.activity=activity;
      this.item=item;
    }

    final Audio104865 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.activity.removeDialog(3);
      this.activity.metadataTask = null;
      this.activity.trackInfoTitle = this.item.getTitle();

      // A null result leaves artist, album and year as empty strings rather than null; the
      // shoutcast field is blanked in both cases.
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
      this.activity.showDialog(2);
    }
  }
