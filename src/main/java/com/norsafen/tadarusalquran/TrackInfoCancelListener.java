/*
 * When the dialog it is set on is cancelled, for example with the back key, clears
 * Audio105366.showingTrackInfo so the activity no longer counts the info as shown.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio105366 activity;

    TrackInfoCancelListener(Audio105366 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
