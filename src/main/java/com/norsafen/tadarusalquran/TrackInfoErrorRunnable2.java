/*
 * Closes the dialog with id 3 and shows a long toast saying the track info could not be fetched.
 */
package com.norsafen.tadarusalquran;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Audio119999 owner;

    TrackInfoErrorRunnable2(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
