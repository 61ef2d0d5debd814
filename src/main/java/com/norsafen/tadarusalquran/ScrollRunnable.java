/*
 * Scrolls the given ScrollView to the activity's stored trackInfoScrollY, keeping the horizontal
 * position at 0.
 */
package com.norsafen.tadarusalquran;

import android.widget.ScrollView;

final class ScrollRunnable
  implements Runnable
{
  final Audio105517 activity;
  final ScrollView view;
  
  ScrollRunnable(Audio105517 activity, ScrollView view)
  {
    this.activity = activity;
    this.view = view;
  }
  
  @Override
  public final void run()
  {
    this.view.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
