/*
 * Removes dialog 3 from Audio125627 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.norsafen.tadarusalquran;

import android.widget.Toast;

final class TrackInfoErrorRunnable4 implements Runnable {
  final Audio125627 activity;

  TrackInfoErrorRunnable4(final Audio125627 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
