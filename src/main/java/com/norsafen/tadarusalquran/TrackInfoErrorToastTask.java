/*
 * Removes the progress dialog and shows the unable_to_get_track_info message as a long toast.
 */
package com.norsafen.tadarusalquran;

import android.widget.Toast;

final class TrackInfoErrorToastTask implements Runnable {
    TrackInfoErrorToastTask(Audio104295 activity)
    {
      this.activity=activity;
    }

    final Audio104295 activity;

    @Override
    public final void run()
    {
      this.activity.removeDialog(Audio104295.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
