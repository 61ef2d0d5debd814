/*
 * Reacts only to user drags of the seek bar; progress set by code is ignored. While the audio
 * service is connected, the time text follows the drag, but the service seeks only when the
 * activity is playing its current playlist. Touch start and stop do nothing.
 */
package com.norsafen.tadarusalquran;

import android.widget.SeekBar;

final class SeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio106122 activity;
  
  SeekBarListener(Audio106122 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (fromUser)
    {
      if (this.activity.audioService != null)
      {
        if (this.activity.isPlayingCurrentPlaylist())
        {
          this.activity.audioService.seekTo(progress);
        }
        this.activity.setCurrentTimeText(TimeFormatter.formatTime(progress));
      }
    }
  }
  
  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {}
  
  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {}
}
