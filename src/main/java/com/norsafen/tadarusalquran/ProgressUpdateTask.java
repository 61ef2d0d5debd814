/*
 * Copies the service's playback position into the seek bar and time label. It then posts
 * seekBarUpdater again after one second while the service is playing, so the updates stop by
 * themselves once playback stops.
 */
package com.norsafen.tadarusalquran;

final class ProgressUpdateTask implements Runnable {
    ProgressUpdateTask(Audio104865 activity)
    {
      this.activity=activity;
    }

    final Audio104865 activity;

    @Override
    public final void run()
    {
      if (activity.audioService != null)
      {
        if (activity.seekBar != null)
        {
          int position = activity.audioService.getPosition();

          // A position of -1 is still written to the bar, but the label shows 0:00 instead of a
          // formatted time.
          if (position != -1)
          {
            activity.seekBar.setProgress(position);
            activity.setTimeCurrent(Audio104865.formatTime(position));
          }
          else
          {
            activity.seekBar.setProgress(position);
            activity.setTimeCurrent("0:00");
          }
          if (activity.audioService.isPlaying())
            activity.seekBar.postDelayed(activity.seekBarUpdater, 1000L);
        }
      }
    }
  }
