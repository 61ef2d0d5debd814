/*
 * Each run flips the activity's current time view between visible and invisible by showing it when
 * blinkOn is set and hiding it otherwise. It then inverts blinkOn, so the next run does the
 * opposite.
 */
package com.norsafen.tadarusalquran;

import android.view.View;

final class BlinkRunnable
  implements Runnable
{
  final Audio106122 activity;
  
  BlinkRunnable(Audio106122 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // With no view, blinkOn is left as it is.
    if (this.activity.currentTimeView != null)
    {
      if (this.activity.blinkOn)
      {
        this.activity.currentTimeView.setVisibility(View.VISIBLE);
      }
      else
      {
        this.activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      this.activity.blinkOn = (!this.activity.blinkOn);
    }
  }
}
