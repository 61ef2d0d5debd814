/*
 * Each run moves the stored ScrollView to x 0 and to the vertical offset held in the Audio106122
 * activity's trackInfoScrollY.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class ScrollRunnableAlt
        implements Runnable
{
    final Audio106122 activity;
    final ScrollView view;

    ScrollRunnableAlt(Audio106122 activity, ScrollView view)
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
