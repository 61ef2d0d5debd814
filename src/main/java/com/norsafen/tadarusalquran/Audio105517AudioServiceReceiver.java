/*
 * Turns broadcasts from the audio service into updates of the Audio105517 screen. The intent's
 * action string picks a branch, its extras carry the new state, seek position, now-playing text or
 * error message, and the branch calls the activity's methods and touches its seekBar,
 * displayedText and audioService fields directly. Nothing is handled unless the activity reports
 * itself bound.
 */
package com.norsafen.tadarusalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * The {@link BroadcastReceiver} member class that listens for status broadcasted by
 * the AudioService service to its clients, such as state changes, position changes,
 * now playing text changes and playback errors.
 */
public class Audio105517AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen every branch updates; fixed at construction, so one receiver serves one activity
     * instance.
     */
    final Audio105517 activity;

    public Audio105517AudioServiceReceiver(Audio105517 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Ignore all AudioService broadcasts if we're not bound to the service.
        if (activity.isServiceBound()) {
            int position;
            String nowPlayingText = null;

            if ("com.norsafen.tadarusalquran.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString =
                        intent.getStringExtra("com.norsafen.tadarusalquran.extra.STATE");
                intent.getIntExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws on a null or unknown name.
                PlaybackState state = PlaybackState.valueOf(playbackStateString);
                switch (state) {
                    case Stopped:
                        activity.onPlaybackStopped();
                        activity.setPlaying(false);
                        activity.updatePlaylistInfo();
                        // Blanks the now-playing line on a stop, unless nothing has been displayed
                        // yet or the line already shows the no-track string, which is left in
                        // place.
                        if (activity.displayedText != null &&
                                !activity.displayedText.equals(activity.getString(R.string.no_track))) {
                            activity.setNowPlayingText("");
                        }
                        break;
                    case Preparing:
                        // Takes the title from the service rather than from the broadcast; with no
                        // service reference the old text stays.
                        if (activity.audioService != null) {
                            activity.setNowPlayingText(activity.audioService.getNowPlayingText());
                        }
                        activity.setPlaying(true);
                        activity.updatePlaylistInfo();
                        if (activity.seekBar != null) {
                            // A track being prepared starts at zero, so the bar and the time text
                            // are reset before any position update for it.
                            activity.seekBar.setProgress(0);
                        }
                        activity.setPositionText("0:00");
                        break;
                    case Playing:
                        activity.refreshPlayState();
                        activity.setupSeekBar();
                        activity.setPlaying(true);
                        activity.updatePlaylistInfo();
                        break;
                    case Paused:
                        activity.setPlaying(false);
                        activity.showPaused();
                        break;
                }

                // Runs after every state change so the list rows are redrawn against the new
                // state; the adapter must be a BaseAdapter or the cast throws.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position extra is not read at all; setupSeekBar is called
                // instead.
                if (activity.seekBar != null) {
                    position = intent.getIntExtra("com.norsafen.tadarusalquran.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setPositionText(TimeFormatter.formatTime(position));
                } else {
                    activity.setupSeekBar();
                }
            } else if ("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Otherwise, while the service
                // is stopped and a real title is shown, the text is blanked: with playback Stopped
                // and "Track 1" displayed, an incoming "Track 2" is shown as "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null &&
                        activity.audioService.getPlaybackState() == PlaybackState.Stopped &&
                        activity.displayedText != null &&
                        !activity.displayedText.equals(activity.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                activity.setNowPlayingText(nowPlayingText);
            } else if ("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.norsafen.tadarusalquran.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.norsafen.tadarusalquran.extra.ERROR_MESSAGE");

                // An error broadcast without a message leaves the current text unchanged.
                if (message != null) {
                    // an error occurred, show message
                    activity.setNowPlayingText(message);
                }
            }
        }
    }
}
