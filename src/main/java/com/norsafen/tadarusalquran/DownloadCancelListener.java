/*
 * When the dialog is cancelled while a track info loader exists, this cancels that loader with
 * interruption allowed. It then clears the activity's loading and track info state and removes
 * dialog 3. If there is no loader, cancelling does nothing.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class DownloadCancelListener
  implements DialogInterface.OnCancelListener
{
  final Audio105517 activity;
  
  DownloadCancelListener(Audio105517 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    if (this.activity.trackInfoLoader != null)
    {
      this.activity.trackInfoLoader.cancel(true);
      Audio105517.clearLoadingInfo(this.activity);
      Audio105517.resetTrackInfo(this.activity);
      this.activity.removeDialog(3);
    }
  }
}
