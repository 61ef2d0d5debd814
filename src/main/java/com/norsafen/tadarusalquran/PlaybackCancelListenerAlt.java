/*
 * When the attached dialog is cancelled, the Audio106122 activity's showingTrackInfo flag is set
 * to false.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class PlaybackCancelListenerAlt
        implements DialogInterface.OnCancelListener
{
    final Audio106122 activity;

    PlaybackCancelListenerAlt(Audio106122 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
