/*
 * Callback tied to one audio item. Metadata updates are shown as track info for that item, and
 * HTTP or not-a-status-page errors record the failing url in the activity's lastHtml.
 */
package com.norsafen.tadarusalquran;

final class PlaybackListener implements PlaybackCallback {
  final Audio145736 activity;
  final AudioItem item;

  PlaybackListener(final Audio145736 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(final StreamMetadata data) {
    Audio145736.showTrackInfoFor(activity, item, data);
  }

  @Override
  public final void onError(final String url, final int code) {
    // Every other error code is ignored, so lastHtml keeps its previous value.
    switch (code) {
    case MetadataFetchTask.ERROR_HTTP:
    case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
      activity.lastHtml = url;
      break;
    default:
      break;
    }
  }
}
