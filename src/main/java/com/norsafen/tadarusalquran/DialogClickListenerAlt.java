/*
 * A click on any button of the dialog this is attached to resets showingTrackInfo on the
 * Audio106122 activity, ignoring which button it was.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class DialogClickListenerAlt
        implements DialogInterface.OnClickListener
{
    final Audio106122 activity;

    DialogClickListenerAlt(Audio106122 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
    }
}
