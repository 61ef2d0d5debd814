/*
 * Restores the saved vertical scroll of the track-info view.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio119999 owner;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio119999 audio, ScrollView view) {
        this.owner = audio;
        this.scrollView = view;
    }

    @Override
    public final void run() {
        // Horizontal scroll is always reset to 0.
        this.scrollView.scrollTo(0, this.owner.scrollPosition);
    }
}
