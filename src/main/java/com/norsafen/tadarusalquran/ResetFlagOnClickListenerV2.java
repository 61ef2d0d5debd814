/*
 * Clears Audio145736's showingTrackInfo flag when any dialog button is clicked, whatever the value
 * of which.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class ResetFlagOnClickListenerV2 implements DialogInterface.OnClickListener {
  final Audio145736 activity;

  ResetFlagOnClickListenerV2(final Audio145736 activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    activity.showingTrackInfo = false;
  }
}
