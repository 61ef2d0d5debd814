/*
 * Marks the track-info dialog as closed when the user cancels it.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio119999 owner;

    DismissOnCancelListener(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.owner.showingTrackInfo = false;
    }
}
