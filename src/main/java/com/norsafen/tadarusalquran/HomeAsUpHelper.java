package com.norsafen.tadarusalquran;

import android.app.Activity;

public final class HomeAsUpHelper
{
  private boolean useHomeAsUp;
  private boolean checked;
  
  public final boolean shouldUseHomeAsUp(Activity activity, String mode)
  {
    if (!checked)
    {
      useHomeAsUp = ((!"none".equals(mode)) || (ShareHelper.getParentName(activity) != null));
      checked = true;
    }
    return useHomeAsUp;
  }
}
