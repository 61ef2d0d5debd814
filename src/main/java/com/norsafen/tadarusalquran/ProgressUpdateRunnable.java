/*
 * Copies the audio service's position onto the seek bar and the current time text. It posts
 * activity.progressUpdater again after 1000 ms only while the service is playing, so updates stop
 * once playback stops. Nothing happens if the service or seek bar is missing.
 */
package com.norsafen.tadarusalquran;

final class ProgressUpdateRunnable
  implements Runnable
{
  final Audio106122 activity;

  ProgressUpdateRunnable(Audio106122 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    if (activity.audioService != null)
    {
      if (activity.seekBar != null)
      {
        int progress = activity.audioService.getPosition();

        // A position of -1 is still written to the seek bar, but the text shows "0:00" instead of
        // being formatted.
        if (progress != -1)
        {
          activity.seekBar.setProgress(progress);
          activity.setCurrentTimeText(TimeFormatter.formatTime(progress));
        }
        else
        {
          activity.seekBar.setProgress(progress);
          activity.setCurrentTimeText("0:00");
        }
        if (activity.audioService.isPlaying())
        {
          activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        }
      }

    }
  }
}
