/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, reading that value when it
 * runs, not when it is created.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class TrackInfoScrollRunnable implements Runnable {
    final Audio105366 activity;
    final ScrollView scrollView;

    TrackInfoScrollRunnable(Audio105366 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Only the vertical position is restored; x stays at 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
