/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.norsafen.tadarusalquran;

import android.widget.Toast;

final class PlayerInfoErrorToastTask implements Runnable {
    PlayerInfoErrorToastTask(Audio104865 activity)
    {
      this.activity=activity;
    }

    final Audio104865 activity;

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
