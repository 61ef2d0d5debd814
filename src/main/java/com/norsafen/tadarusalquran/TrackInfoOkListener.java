/*
 * When the dialog button it is set on is clicked, clears showingTrackInfo, as
 * TrackInfoCancelListener does on cancel.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio105366 activity;

    TrackInfoOkListener(Audio105366 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
