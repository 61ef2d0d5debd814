/*
 * Playback callback for one item. For the two metadata-fetch error codes it stores the failing
 * source in lastHtml, and it ignores all other codes. It passes received metadata to showTrackInfo
 * with the item.
 */
package com.norsafen.tadarusalquran;

final class TrackListErrorCallback implements PlaybackCallback {
    TrackListErrorCallback(Audio104295 activity,AudioItem item)
    {
      this.activity=activity;
      this.item=item;
    }

    final Audio104295 activity;
    final AudioItem item;

    @Override
    public final void onError(String source, int errorCode)
    {

      switch (errorCode)
      {
      case MetadataFetchTask.ERROR_HTTP:
      case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
        this.activity.lastHtml = source;
        break;
      default:
        break;
      }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
      this.activity.showTrackInfo(this.item, metadata);
    }
  }
