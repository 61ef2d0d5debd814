/*
 * Turns playback-service broadcasts into UI updates on the Audio105493 activity it was built with.
 * onReceive dispatches on the intent action, but only while the activity reports its playlist as
 * active. STATE_CHANGED drives the progress, the play/pause buttons, the time blink and the
 * now-playing text, then redraws the list. POSITION_CHANGED moves the seek bar and the time text.
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text, and TRACK_CHANGED needs nothing.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio105493AudioServiceReceiver extends BroadcastReceiver
{
  /**
   * The activity is fixed at construction, and every callback reads and writes its fields
   * directly.
   */
  public Audio105493AudioServiceReceiver(Audio105493 activity)
  {
    this.activity = activity;
  }
  final Audio105493 activity;
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // When isPlaylistActive is false, every broadcast is ignored.
    if (this.activity.isPlaylistActive())
    {
      if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
        intent.getIntExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
        // valueOf throws when the STATE extra is missing or names no PlaybackState constant.
        PlaybackState playbackState = PlaybackState.valueOf(state);
        switch (playbackState) {
        case Stopped:
          this.activity.resetProgress();
          this.activity.updatePlayPauseButtons(false);
          this.activity.stopCurrentTimeBlink();
		  // On stop, a now-playing text other than the no_track string is blanked, while a null or
		  // no_track text stays as it is.
		  if ((this.activity.nowPlayingText != null) && (!this.activity.nowPlayingText.equals(this.activity.getString(R.string.no_track))))
			  activity.setNowPlayingText("");
          break;
        case Paused:
          this.activity.updatePlayPauseButtons(false);
          this.activity.showPausedState();
          break;
        case Playing:
          this.activity.refreshPlayingTrack();
          this.activity.updatePlayPauseButtons(true);
          this.activity.stopCurrentTimeBlink();
          break;
        case Preparing:
          // Preparing shows the service's text when it is bound, and resets the seek bar and the
          // time to zero.
          if (this.activity.audioService != null)
            this.activity.setNowPlayingText(this.activity.audioService.getNowPlayingText());
          this.activity.updatePlayPauseButtons(true);
          this.activity.stopCurrentTimeBlink();
          if (this.activity.seekBar != null)
            this.activity.seekBar.setProgress(0);
          this.activity.setCurrentTime("0:00");
          break;
        default:
          break;
      }
        // Only state changes redraw the list; the other actions update the controls alone.
        BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
        else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) {
        if (this.activity.seekBar != null) {
          int seekPosition = intent.getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(seekPosition);
          this.activity.setCurrentTime(TimeFormatter.formatTime(seekPosition));
        }
      } else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the no_track string.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = this.activity.getString(R.string.no_track);
          this.activity.setNowPlayingText(nowPlayingText);
        }
        else
        {
          // When the service is stopped and the screen shows some text other than no_track, the
          // screen is blanked instead of taking the new text.
          if ((this.activity.audioService != null) && (this.activity.audioService.getPlaybackState() == PlaybackState.Stopped) && (this.activity.nowPlayingText != null) && (!this.activity.nowPlayingText.equals(this.activity.getString(R.string.no_track))))
          {
            this.activity.setNowPlayingText("");
          }
          else
          {
            this.activity.setNowPlayingText(nowPlayingText);
          }
        }
      } else if ("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED".equals(action)) {
        // track changes need no handling here
      } else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");
        // A missing message leaves the text unchanged.
        if (errorMessage != null)
          this.activity.setNowPlayingText(errorMessage);
      }
    }
  }
}
