/*
 * Shows fetched details for one item. It removes dialog 3, stores the item and its metadata
 * through setTrackInfo, resets the saved scroll position and sets showingTrackInfo before showing
 * dialog 2. It then records the item's url as trackInfoUrl.
 */
package com.norsafen.tadarusalquran;

final class PlayStartRunnable
  implements Runnable
{
  final Audio106122 activity;
  final AudioItem item;
  final StreamMetadata result;
  
  PlayStartRunnable(Audio106122 activity, AudioItem item, StreamMetadata metadata)
  {
    this.activity = activity;
    this.item = item;
    result = metadata;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.setTrackInfo(item, this.result);
    Audio106122.resetTrackInfoScrollY(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    this.activity.trackInfoUrl = item.getUrl();
  }
}
