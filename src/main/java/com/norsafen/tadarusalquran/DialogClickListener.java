/*
 * Any button click on the attached dialog clears the Audio105517 activity's showingTrackInfo flag,
 * whatever the which value is.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class DialogClickListener
  implements DialogInterface.OnClickListener
{
  final Audio105517 activity;
  
  DialogClickListener(Audio105517 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.activity.showingTrackInfo = false;
  }
}
