/*
 * Scrolls the given ScrollView to Audio125627's trackInfoScrollY with x fixed at 0. The field is
 * read when run executes, not when the object is created.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
  final Audio125627 activity;
  final ScrollView scrollView;

  ScrollToRunnable(final Audio125627 activity, final ScrollView scrollView) {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
