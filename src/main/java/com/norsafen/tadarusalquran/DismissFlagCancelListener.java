/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, so the activity no
 * longer counts track info as shown.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Audio120003 activity;

    DismissFlagCancelListener(Audio120003 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
