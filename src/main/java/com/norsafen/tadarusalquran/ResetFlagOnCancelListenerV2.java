/*
 * Clears Audio145736's showingTrackInfo flag when the dialog is cancelled, so the activity no
 * longer treats track info as shown.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class ResetFlagOnCancelListenerV2 implements DialogInterface.OnCancelListener {
  final Audio145736 activity;

  ResetFlagOnCancelListenerV2(final Audio145736 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(final DialogInterface dialog) {
    activity.showingTrackInfo = false;
  }
}
