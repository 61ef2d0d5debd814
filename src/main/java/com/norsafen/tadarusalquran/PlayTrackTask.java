/*
 * Closes dialog 3 and opens dialog 2 after loading the given item and stream metadata into the
 * activity's track-info fields.
 */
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
      Audio104865.setTrackInfo(this.activity,this.item,metadata);
      // The saved scroll offset is reset to 0, and the showing flag is set before the dialog
      // opens.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      this.activity.isDifferentHtml(this.item.getUrl());
    }
  }
