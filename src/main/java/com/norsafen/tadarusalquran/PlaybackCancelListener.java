/*
 * Cancelling the attached dialog sets the Audio105517 activity's showingTrackInfo flag back to
 * false.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class PlaybackCancelListener
  implements DialogInterface.OnCancelListener
{
  final Audio105517 activity;
  
  PlaybackCancelListener(Audio105517 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    activity.showingTrackInfo = false;
  }
}
