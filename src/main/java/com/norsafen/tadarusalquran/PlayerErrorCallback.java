/*
 * Playback callback for one item. For the two metadata-fetch error codes it keeps the failing
 * source in lastBadHtml, and it ignores all other codes. It passes received metadata to
 * showTrackMetadata together with the item.
 */
package com.norsafen.tadarusalquran;

final class PlayerErrorCallback implements PlaybackCallback {
    PlayerErrorCallback(Audio104865 activity,AudioItem  item)
    {
      this.activity=activity;
      this.item=item;
    }

    final Audio104865 activity;
    final AudioItem item;

    @Override
    public final void onError(String source, int errorCode)
    {

      switch (errorCode)
      {
      case MetadataFetchTask.ERROR_HTTP:
      case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
        this.activity.lastBadHtml = source;
        break;
      default:
        break;
      }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
      this.activity.showTrackMetadata(this.item, metadata);
    }
  }
