/*
 * Opens dialog 2 with only the item's title and url. It removes dialog 3, resets track info and
 * clears loading info, then empties artist, album, year and shoutcast. The scroll position is
 * reset and showingTrackInfo is set before the dialog is shown.
 */
package com.norsafen.tadarusalquran;

final class ShowTrackRunnable
  implements Runnable
{
  final Audio105517 activity;
  final AudioItem item;
  
  ShowTrackRunnable(Audio105517 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio105517.resetTrackInfo(this.activity);
    Audio105517.clearLoadingInfo(this.activity);
    this.activity.trackInfoTitle = item.getTitle();
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoUrl = item.getUrl();
    Audio105517.resetTrackInfoScrollY(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
