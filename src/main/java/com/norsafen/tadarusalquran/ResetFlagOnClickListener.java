/*
 * Clears Audio125627's showingTrackInfo flag when any dialog button is clicked, whatever the value
 * of which.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
  final Audio125627 activity;

  ResetFlagOnClickListener(final Audio125627 activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    activity.showingTrackInfo = false;
  }
}
