/*
 * Clears Audio125627's showingTrackInfo flag when the dialog is cancelled, so the activity no
 * longer treats track info as shown.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener {
  final Audio125627 activity;

  ResetFlagOnCancelListener(final Audio125627 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(final DialogInterface dialog) {
    activity.showingTrackInfo = false;
  }
}
