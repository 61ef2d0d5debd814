/*
 * Turns a TrackInfo result for one AudioItem into the Audio105517 activity's track info fields,
 * then opens dialog 2. The title and url always come from the item, and the shoutcast field is
 * always emptied. Loading info is cleared before the dialog is shown.
 */
package com.norsafen.tadarusalquran;

final class PlaybackInfoListener
  implements MetadataCallback
{
  final Audio105517 activity;
  final AudioItem item;
  
  PlaybackInfoListener(Audio105517 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio105517.resetTrackInfo(activity);
    activity.trackInfoTitle = item.getTitle();
    // A null TrackInfo leaves artist, album and year as empty strings, so the dialog still opens
    // with at least the item's title.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.getArtist();
      activity.trackInfoAlbum = trackInfo.getAlbum();
      activity.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    
    activity.trackInfoShoutcast = "";
    activity.trackInfoUrl = item.getUrl();
    Audio105517.resetTrackInfoScrollY(activity);
    activity.showingTrackInfo = true;
    Audio105517.clearLoadingInfo(activity);
    activity.showDialog(2);
  }
}
