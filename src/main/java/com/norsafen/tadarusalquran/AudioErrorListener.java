/*
 * Receives playback callbacks for one AudioItem on behalf of an Audio105517 activity. Metadata is
 * forwarded to the activity's static postTrackInfo together with that item. The HTTP and
 * not-a-status-page errors store the failing url in the activity's lastHtml field.
 */
package com.norsafen.tadarusalquran;

final class AudioErrorListener
  implements PlaybackCallback
{
  final Audio105517 activity;
  final AudioItem item;
  
  AudioErrorListener(Audio105517 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Audio105517.postTrackInfo(activity, item, metadata);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    switch (errorCode)
    {
    case MetadataFetchTask.ERROR_HTTP: 
    case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: 
      activity.lastHtml = url;
      break;
    // Every other error code is ignored and leaves lastHtml unchanged.
    default: 
      break;
    }
  }
}
