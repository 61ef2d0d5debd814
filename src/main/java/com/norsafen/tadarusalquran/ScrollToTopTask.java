/*
 * Scrolls the given view to horizontal 0 and the vertical offset saved in trackInfoScrollY; it
 * reaches the top only when that offset is 0.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class ScrollToTopTask implements Runnable {
    ScrollToTopTask(Audio104295 activity,ScrollView scrollView)
    {
      this.activity=activity;
      this.scrollView=scrollView;
    }

    final Audio104295 activity;
    final ScrollView scrollView;

    @Override
    public final void run()
    {
      this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
  }
