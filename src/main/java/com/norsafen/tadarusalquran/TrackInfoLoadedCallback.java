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
      this.activity.removeDialog(3);
      Audio104295.access$5000(this.activity);
      this.activity.trackInfoTitle = this.item.getTitle();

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
      Audio104295.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      Audio104295.access$5300(this.activity);
      this.activity.showDialog(2);
    }
  }
