/*
 * On cancel, and only while trackInfoLoader is non-null, this stops the loader with cancel(true),
 * clears the Audio106122 activity's loading info, resets its track info and removes dialog 3. With
 * a null loader, the activity is left untouched.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class DownloadCancelListenerAlt
        implements DialogInterface.OnCancelListener
{
    final Audio106122 activity;

    DownloadCancelListenerAlt(Audio106122 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (activity.trackInfoLoader != null)
        {
            activity.trackInfoLoader.cancel(true);
            Audio106122.clearLoadingInfo(this.activity);
            Audio106122.resetTrackInfo(this.activity);
            activity.removeDialog(3);
        }
    }
}
