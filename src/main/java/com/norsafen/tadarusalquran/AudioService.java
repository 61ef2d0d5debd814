/*
 * Holds at most one MediaPlayer and plays the current item of the Playlist that a bound screen
 * sets. Commands arrive as start actions, and bound callers use the setters and queries. playTrack
 * releases the previous player, chooses a data source (network URL, cached file or asset
 * descriptor) and prepares it asynchronously. The MediaPlayer callbacks then start the track,
 * advance to the next one or fail. State changes made through setState are copied into the
 * playlist and broadcast with the player type, and PLAY does nothing until a playlist has been
 * set.
 */
package com.norsafen.tadarusalquran;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays the current track of a {@link Playlist} with a MediaPlayer. The screens bind it, hand it
 * their playlist and start it with the actions below; it broadcasts its state back to their
 * AudioServiceReceiver.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioService";

    static final String ACTION_PLAY = "com.norsafen.tadarusalquran.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.norsafen.tadarusalquran.audio.action.PAUSE";
    static final String ACTION_STOP = "com.norsafen.tadarusalquran.audio.action.STOP";
    static final String ACTION_NEXT = "com.norsafen.tadarusalquran.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.norsafen.tadarusalquran.audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = "com.norsafen.tadarusalquran.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.norsafen.tadarusalquran.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.norsafen.tadarusalquran.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.norsafen.tadarusalquran.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.norsafen.tadarusalquran.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.norsafen.tadarusalquran.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.norsafen.tadarusalquran.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.norsafen.tadarusalquran.extra.ERROR_MESSAGE";

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    // The screen's audio cache: a remote track it holds is played from its file
    private CacheStore audioCache;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private boolean prepared;
    private boolean streaming;
    // Start the track as soon as it is prepared (cleared by pause)
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this same instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null, and a null action matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Missing extras keep the last player type and fall back to the playlist's current
            // index. With no playlist the index is -1, and playTrack returns at its null check.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            // PLAY on the paused current track resumes it instead of restarting it. Setting
            // autoPlay lets a player that is still preparing start in onPrepared, and a prepared
            // player starts now. Any other index or state goes through playTrack.
            if (state == PlaybackState.Paused && playlist != null && playlist.isValidIndex(index)
                    && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                autoPlay = true;
                if (prepared) {
                    resume();
                }
            } else {
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // NEXT and PREVIOUS are ignored while stopped. Otherwise the playlist decides whether
            // it can move, and the new current index is played only when it returns true.
            if (playlist != null && state != PlaybackState.Stopped && (ACTION_NEXT.equals(action)
                    ? playlist.moveToNext(AdvanceReason.MANUAL) : playlist.moveToPrevious())) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not recreate the service to replay a command
        // after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the native player whenever the service ends, whatever state it was
        // in.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAudioCache(CacheStore audioCache) {
        this.audioCache = audioCache;
    }

    /** Brings a newly handed playlist up to date with the player and tells the screens. */
    public void refreshPlaylist() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        broadcastState();
        broadcastNowPlayingText();
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track played comes from the network rather than an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Position in the current track, in milliseconds. */
    public int getPosition() {
        // The player is read only once it is prepared. Before that, and after a stop, both
        // position and duration report 0.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            // A seek before preparation is dropped. The broadcast carries the requested position,
            // not a position read back from the player.
            mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    /** Starts the track at the given index of the playlist. */
    void playTrack(int index) {
        // A missing playlist or an invalid index leaves the current item, the player and the state
        // untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // releasePlayer also clears prepared, so position queries return 0 until the new player
        // reports ready.
        releasePlayer();
        currentItem = playlist.getItem(index);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            String url = currentItem.getUrl();
            // An ASSET is never streaming. A REMOTE or LIVE_STREAM item is played from the cache's
            // file when the cache holds its URL, and from the URL itself when there is no cache or
            // no cached copy.
            streaming = !currentItem.isAsset() && (audioCache == null || !audioCache.isCached(url));
            if (streaming) {
                mediaPlayer.setDataSource(url);
            } else if (!currentItem.isAsset()) {
                mediaPlayer.setDataSource(audioCache.getFilePath(url));
            } else {
                // The asset is looked up as the playlist folder plus "/" plus the item's file
                // name. The descriptor's offset and length select that entry inside the packaged
                // assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUrl());
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed at once.
                afd.close();
            }
            // autoPlay is set again for every new track, which undoes an earlier pause, so the
            // track starts as soon as it is prepared.
            autoPlay = true;
            setState(PlaybackState.Preparing);
            Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
            sendBroadcast(trackChanged);
            broadcastNowPlayingText();
            // prepareAsync returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Unable to play " + currentItem.getUrl(), e);
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // If a pause came in during preparation, autoPlay is false, and the prepared track waits
        // as Paused.
        prepared = true;
        if (autoPlay) {
            resume();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // When a track ends the playlist decides whether another one follows. If none does,
        // playback stops and the current item is cleared.
        if (playlist != null && playlist.moveToNext(AdvanceReason.TRACK_COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void resume() {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        autoPlay = false;
        // A player that is still preparing has nothing to pause yet. Clearing autoPlay above makes
        // onPrepared leave it Paused instead.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // A pause while stopped keeps the Stopped state, so screens never see Paused with no
        // track.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        // Stopping first means the Stopped state broadcast goes out before the ERROR broadcast
        // with its message.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // prepared is cleared even when there was no player, so getPosition and getDuration never
        // touch a released player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copying the state into the playlist keeps the playlist's view of the player in step with
        // what is broadcast.
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type goes with every state broadcast, so receivers can tell which kind of
        // player the state belongs to.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }
}
