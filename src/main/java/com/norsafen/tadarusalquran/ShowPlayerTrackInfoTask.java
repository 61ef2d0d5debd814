/*
 * Shows the track-info dialog for an item without fetched metadata. It closes dialog 3 and clears
 * metadataTask and pendingTrackItem. It fills title and description from the item, blanks artist,
 * album, year and shoutcast, resets the scroll offset to 0 and shows dialog 2.
 */
package com.norsafen.tadarusalquran;

final class ShowPlayerTrackInfoTask implements Runnable {
    ShowPlayerTrackInfoTask(Audio104865 activity,AudioItem item)
    {
      this.activity=activity;
      this.item=item;
    }

    final Audio104865 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      this.activity.metadataTask = null;

      this.activity.pendingTrackItem = null;

      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
