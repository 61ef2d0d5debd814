/*
 * Cancelling the progress dialog cancels the running loader, clears the activity's loader and
 * pending item, and removes the dialog so it is built anew next time.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

/** Cancelling Audio105366's "getting track info" dialog stops the task reading it. */
final class GetTrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio105366 activity;

    GetTrackInfoCancelListener(Audio105366 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no loader is held, for example when the metadata callback has already
        // cleared it.
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            Audio105366.clearTrackInfoLoader(activity);
            Audio105366.clearTrackInfoItem(activity);
            activity.removeDialog(Audio105366.DIALOG_GET_TRACK_INFO);
        }
    }
}
