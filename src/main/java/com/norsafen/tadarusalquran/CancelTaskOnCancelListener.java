/*
 * When the dialog is cancelled, aborts the running track-info task with interruption. It also
 * clears the task and pending item and removes the dialog with id 3.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio119999 owner;

    CancelTaskOnCancelListener(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing if no info task is running, so a repeated cancel is harmless.
        if (this.owner.infoTask != null) {
            this.owner.infoTask.cancel(true);
            this.owner.infoTask = null;
            this.owner.pendingItem = null;
            this.owner.removeDialog(3);
        }
    }
}
