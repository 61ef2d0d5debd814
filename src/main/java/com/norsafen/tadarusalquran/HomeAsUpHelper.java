/*
 * Works out once whether home-as-up applies and caches the answer. It is true when mode is
 * anything but "none", or when the activity declares a parent activity. Later calls return the
 * cached value even if they pass a different activity or mode.
 */
package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.support.v4.app.NavUtils;

public final class HomeAsUpHelper
{
  private boolean useHomeAsUp;
  private boolean checked;
  
  public final boolean shouldUseHomeAsUp(Activity activity, String mode)
  {
    if (!checked)
    {
      useHomeAsUp = ((!"none".equals(mode)) || (NavUtils.getParentActivityName(activity) != null));
      checked = true;
    }
    return useHomeAsUp;
  }
}
