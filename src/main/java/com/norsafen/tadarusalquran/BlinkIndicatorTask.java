/*
 * Each run flips the current-time view between visible and invisible, so running it repeatedly
 * makes that view blink.
 */
package com.norsafen.tadarusalquran;

import android.view.View;

final class BlinkIndicatorTask implements Runnable {
    BlinkIndicatorTask(Audio104865 activity)
    {
      this.activity=activity;
    }

    final Audio104865 activity;

    @Override
    public final void run()
    {
      if (activity.timeCurrentView != null)
      {
        if (activity.blinkOn)
          activity.timeCurrentView.setVisibility(View.VISIBLE);
        else
          activity.timeCurrentView.setVisibility(View.INVISIBLE);
        // The flag flips only when the view exists: with blinkOn true the view is shown now and
        // hidden on the next run.
        activity.blinkOn = !activity.blinkOn;
      }
    }
  }
