/*
 * When the dialog is cancelled, this stops Audio125627's load task, resets its load and track-info
 * state, and removes dialog 3.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener2 implements DialogInterface.OnCancelListener {
  final Audio125627 activity;

  CancelTaskOnCancelListener2(final Audio125627 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(final DialogInterface dialog) {
    // With no load task, cancelling leaves the state and dialog 3 untouched.
    if (activity.loadTask != null) {
      activity.loadTask.cancel(true);
      activity.resetLoadState();
      activity.clearTrackInfo();
      activity.removeDialog(3);
    }
  }
}
