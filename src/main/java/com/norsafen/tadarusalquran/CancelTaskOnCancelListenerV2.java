/*
 * When the dialog is cancelled, this cancels Audio145736's load task, clears the task and the
 * pending item through static helpers, and removes dialog 3.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class CancelTaskOnCancelListenerV2 implements DialogInterface.OnCancelListener {
  final Audio145736 activity;

  CancelTaskOnCancelListenerV2(final Audio145736 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(final DialogInterface dialog) {
    // Nothing happens when no load task is set.
    if (activity.loadTask != null) {
      activity.loadTask.cancel(true);
      Audio145736.clearLoadTask(activity);
      Audio145736.clearPendingItem(activity);
      activity.removeDialog(3);
    }
  }
}
