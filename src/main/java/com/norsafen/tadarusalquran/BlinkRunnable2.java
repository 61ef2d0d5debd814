package com.norsafen.tadarusalquran;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
  final Audio145736 activity;

  BlinkRunnable2(final Audio145736 activity) {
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
