/*
 * When its dialog is cancelled, stops any running track-info load and removes the progress dialog.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class CancelCacheTaskOnCancelListener implements DialogInterface.OnCancelListener {
    CancelCacheTaskOnCancelListener(Audio104295 activity)
    {
      this.activity=activity;
    }

    final Audio104295 activity;

    @Override
    public final void onCancel(DialogInterface dialog)
    {
      // Nothing happens when no load is running.
      if (this.activity.trackInfoLoader != null)
      {
        // The loader is cancelled with interruption allowed, then the pending item and loader
        // references are dropped.
        this.activity.trackInfoLoader.cancel(true);
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoLoader = null;
        this.activity.removeDialog(Audio104295.DIALOG_GETTING_TRACK_INFO);
      }
    }
  }
