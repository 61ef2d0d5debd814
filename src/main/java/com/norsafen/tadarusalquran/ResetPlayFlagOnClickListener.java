/*
 * Clears showingTrackInfo when any button of the attached dialog is clicked; which button it was
 * is not checked.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class ResetPlayFlagOnClickListener implements DialogInterface.OnClickListener {
    ResetPlayFlagOnClickListener(Audio104295 activity)
    {
      this.activity=activity;
    }

    final Audio104295 activity;

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      this.activity.showingTrackInfo = false;
    }
  }
