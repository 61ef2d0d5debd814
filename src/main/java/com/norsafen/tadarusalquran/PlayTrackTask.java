package com.norsafen.tadarusalquran;

final class PlayTrackTask implements Runnable {
    PlayTrackTask(Audio104865 activity, AudioItem item,StreamMetadata metadata)
    {
      this.activity=activity;
      this.item=item;
      this.metadata = metadata;
    }

    final Audio104865 activity;
    final AudioItem item;
    final StreamMetadata metadata;

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      Audio104865.access$3200(this.activity,this.item,metadata);
      Audio104865.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Audio104865.access$4100(this.activity,this.item.getId());
    }
  }
