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
      if (this.activity.trackInfoTask != null)
      {
        this.activity.trackInfoTask.cancel(true);
        Audio104295.access$5300(this.activity);
        Audio104295.access$5000(this.activity);
        this.activity.removeDialog(3);
      }
    }
  }
