/*
 * Scrolls the given ScrollView to Audio145736's trackInfoScrollY with x fixed at 0. The field is
 * read when run executes, not when the object is created.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class ScrollToRunnableV2 implements Runnable {
  final Audio145736 activity;
  final ScrollView scrollView;

  ScrollToRunnableV2(final Audio145736 activity, final ScrollView scrollView) {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
