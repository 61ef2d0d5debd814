package com.norsafen.tadarusalquran;

final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(Audio104295 activity,AudioItem item)
    {
      this.activity=activity;
      this.item=item;
    }

    final Audio104295 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      Audio104295.access$5000(this.activity);

      Audio104295.access$5300(this.activity);

      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      Audio104295.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
