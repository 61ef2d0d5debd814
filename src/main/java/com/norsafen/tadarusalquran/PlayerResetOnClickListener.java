/*
 * Clears showingTrackInfo when any button of the attached dialog is clicked; the which argument is
 * not used.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class PlayerResetOnClickListener implements DialogInterface.OnClickListener {
    PlayerResetOnClickListener(Audio104865 activity)
    {
      this.activity=activity;
    }

    final Audio104865 activity;

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      this.activity.showingTrackInfo = false;
    }
  }
