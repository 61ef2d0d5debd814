package com.norsafen.tadarusalquran;

import android.view.View;

final class AltToggleVisibilityRunnable implements Runnable {
    final Audio125627 activity;

    AltToggleVisibilityRunnable(Audio125627 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
