package com.norsafen.tadarusalquran;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable {
    final Audio120003 activity;

    ToggleVisibilityRunnable(Audio120003 activity) {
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
