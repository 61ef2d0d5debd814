/*
 * Closes the "getting track info" dialog and shows a long toast saying that no track info could be
 * obtained.
 */
package com.norsafen.tadarusalquran;

import android.widget.Toast;

/** Audio105366 has no track to show the info of. */
final class MissingTrackInfoRunnable implements Runnable {
    final Audio105366 activity;

    MissingTrackInfoRunnable(Audio105366 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio105366.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
