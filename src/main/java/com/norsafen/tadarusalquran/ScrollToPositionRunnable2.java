/*
 * Scrolls the given ScrollView back to trackInfoScrollY, reading the field when the runnable runs
 * rather than when it is built.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Audio120003 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(Audio120003 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
