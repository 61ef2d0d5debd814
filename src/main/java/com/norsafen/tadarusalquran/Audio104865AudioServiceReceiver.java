/*
 * Keeps the Audio104865 screen's controls in step with the audio service while the screen's
 * playlist is playing. State broadcasts set the play/pause buttons, the blinking of the elapsed
 * time, the seek bar and the title, then refresh the list adapter. Position broadcasts move the
 * seek bar and the time text, and text and error broadcasts replace the title. Broadcasts arriving
 * while another playlist plays are dropped by the isPlaylistPlaying gate.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio104865AudioServiceReceiver extends BroadcastReceiver {
        final Audio104865 activity;

        public Audio104865AudioServiceReceiver(final Audio104865 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (activity.isPlaylistPlaying()) {
                if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
                    intent.getIntExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
                    // The STATE extra has to be an exact PlaybackState name; null or an unknown
                    // name makes valueOf throw before any UI change.
                    final PlaybackState playbackState = PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        // The time display blinks only in the Paused state; Playing, Preparing and
                        // Stopped all stop it.
                        Audio104865.stopTimeBlinking(activity);
                        break;
                    case Preparing:
                        if (activity.audioService != null) { // Display the title of the track about to be played
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        Audio104865.stopTimeBlinking(activity);
                        // Preparing sets the seek bar to 0 and the time to 0:00, so the previous
                        // track's progress is cleared when the next one starts preparing.
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        Audio104865.resetSeekBar(activity);
                        activity.updatePlayPauseButtons(false);
                        Audio104865.stopTimeBlinking(activity);
                        // An existing no_track label is kept; any other title is cleared on stop.
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        Audio104865.startTimeBlinking(activity);
                        break;
                    default:
                        break;
                    }
                    // Update the data in the Adapter
                    final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) {
                    // Without a seek bar, the position value is dropped and updateSeekBar is
                    // called to refresh the controls instead.
                    if (activity.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        activity.setTimeCurrent(Audio104865.formatTime(seekPosition));
                    }
                    else {
                        activity.updateSeekBar();
                    }
                }
                else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text that arrives while
                    // the service is Stopped, with the label showing some other title, becomes an
                    // empty string. In every other case the text is shown as sent.
                    if (title == null || title.length() == 0) {
                        title = activity.getString(R.string.no_track); 
                    }
                    else {
                        if (activity.audioService != null) {
                            if (activity.audioService.getPlaybackState() == PlaybackState.Stopped &&
                                    activity.statusText != null &&
                                    !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    activity.setTrackTitle(title);
                }
                else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");
                    // A null message leaves the current title untouched.
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
