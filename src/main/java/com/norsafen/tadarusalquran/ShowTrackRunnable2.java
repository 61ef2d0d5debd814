/*
 * Swaps dialog 3 for dialog 2 showing result as the item's track info. The metadata is stored and
 * the saved scroll offset reset before showDialog, then hasNewHtmlFor runs with the item's url.
 */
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
    Audio145736.setTrackInfo(activity, item, result);
    Audio145736.resetTrackInfoScrollY(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Audio145736.hasNewHtmlFor(activity, item.getUrl());
  }
}
