/*
 * Each run switches the activity's current-time view between VISIBLE and INVISIBLE, so running it
 * repeatedly makes the time blink.
 */
package com.norsafen.tadarusalquran;

import android.view.View;

/** Blinks Audio105366's current time while the track is paused. */
final class ProgressTimerCallback implements Runnable {
    final Audio105366 activity;

    ProgressTimerCallback(Audio105366 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Does nothing while the view is not set.
        if (activity.timeCurrentView != null) {
            if (activity.timeCurrentView.getVisibility() == View.VISIBLE) {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
}
