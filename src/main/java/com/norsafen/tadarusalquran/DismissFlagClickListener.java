/*
 * Clears showingTrackInfo on any click in the dialog it listens to, whichever button was pressed.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class DismissFlagClickListener implements DialogInterface.OnClickListener {
    final Audio120003 activity;

    DismissFlagClickListener(Audio120003 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
