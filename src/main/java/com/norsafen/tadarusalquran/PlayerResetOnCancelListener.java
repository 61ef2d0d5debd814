/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class PlayerResetOnCancelListener implements DialogInterface.OnCancelListener {
    PlayerResetOnCancelListener(Audio104865 activity)
    {
      this.activity=activity;
    }

    final Audio104865 activity;

    @Override
    public final void onCancel(DialogInterface dialog)
    {
      this.activity.showingTrackInfo = false;
    }
  }
