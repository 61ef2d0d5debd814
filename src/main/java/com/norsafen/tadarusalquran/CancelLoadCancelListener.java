/*
 * On cancel, when an info task exists, it cancels that task with interruption, clears it and the
 * pending item, and removes dialog 3. With no task it does nothing.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class CancelLoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio120003 activity;

    CancelLoadCancelListener(Audio120003 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            Audio120003.clearInfoTask(activity);
            Audio120003.clearPendingInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
