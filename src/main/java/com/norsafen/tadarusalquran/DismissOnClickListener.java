/*
 * Marks the track-info dialog as closed when one of its buttons is clicked.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
    final Audio119999 owner;

    DismissOnClickListener(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.showingTrackInfo = false;
    }
}
