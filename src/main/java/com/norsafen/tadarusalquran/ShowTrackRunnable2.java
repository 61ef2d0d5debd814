package com.norsafen.tadarusalquran;

final class ShowTrackRunnable2 implements Runnable {
  final Audio145736 activity;
  final AudioItem item;
  final StreamMetadata result;

  ShowTrackRunnable2(final Audio145736 activity, final AudioItem item, final StreamMetadata result) {
    this.activity = activity;
    this.item = item;
    this.result = result;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.fillTrackInfo(item, result);
    activity.buildTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    activity.showNotification(item.getId());
  }
}
