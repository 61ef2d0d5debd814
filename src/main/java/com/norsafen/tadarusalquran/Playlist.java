package com.norsafen.tadarusalquran;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of a screen with the current track, the play order (sequential or shuffled),
 * the repeat mode and the player state. Made by PlaylistBuilder.
 */
public class Playlist {

    private final String id;
    private final String folder;
    private final PlaylistSource source;
    private final String ownerClassName;
    private final List<AudioItem> tracks;
    private final Map<String, String> options;
    private RepeatMode repeatMode;
    private PlaylistMode playlistMode;
    private PlaybackState playerState = PlaybackState.Stopped;
    private int currentIndex;
    /** Track indexes in play order. */
    private int[] order;

    Playlist(final String id, final String folder, final PlaylistSource source, final String ownerClassName,
             final List<AudioItem> tracks, final Map<String, String> options, final RepeatMode repeatMode,
             final PlaylistMode playlistMode, final int currentIndex) {
        this.id = id;
        this.folder = folder;
        this.source = source;
        this.ownerClassName = ownerClassName;
        this.tracks = new ArrayList<AudioItem>(tracks);
        this.options = new LinkedHashMap<String, String>(options);
        this.repeatMode = repeatMode;
        this.currentIndex = currentIndex;
        for (int i = 0; i < this.tracks.size(); i++) {
            this.tracks.get(i).index = i;
        }
        setPlaylistMode(playlistMode);
        if (playlistMode == PlaylistMode.SHUFFLE) {
            shuffle();
        }
    }

    /** True when one of the entries of the screen's arrays must be expanded (PlaylistBuilder) before playing. */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    /** Asset folder of the screen's bundled tracks; it names the playlist. */
    public String getFolder() {
        return folder;
    }

    public PlaylistSource getSource() {
        return source;
    }

    /** Class name of the screen that owns the playlist. */
    public String getOwnerClassName() {
        return ownerClassName;
    }

    public List<AudioItem> getTracks() {
        return Collections.unmodifiableList(tracks);
    }

    /** Extra attributes of the playlist (kept when it is saved, loaded and expanded). */
    public Map<String, String> getOptions() {
        return Collections.unmodifiableMap(options);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /** Sequential mode puts the play order back to the list order; shuffled order is made by shuffle(). */
    public void setPlaylistMode(final PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        if (playlistMode != PlaylistMode.SHUFFLE || order == null) {
            order = new int[tracks.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
        }
    }

    public PlaybackState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(final PlaybackState playerState) {
        this.playerState = playerState;
    }

    /** Puts the tracks in a new random play order; the current track plays first. */
    public void shuffle() {
        final List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    public int size() {
        return tracks.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < tracks.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    private int orderPosition() {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A completed track is played again when repeating one
     * track; past the last track the playlist wraps only when repeating all tracks.
     * Returns false when there is no next track.
     */
    public boolean moveToNext(final AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves to the previous track in play order, wrapping only when repeating all tracks. */
    public boolean moveToPrevious() {
        if (tracks.isEmpty()) {
            return false;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.length - 1;
        }
        currentIndex = order[position];
        return true;
    }

    /** Same playlist: same id and the same tracks (whatever the play order). */
    public boolean isSamePlaylist(final Playlist other) {
        if (other == null || !id.equals(other.id) || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same playlist in the same play order. */
    public boolean hasSameOrder(final Playlist other) {
        return isSamePlaylist(other) && Arrays.equals(order, other.order);
    }

    /** Index of the track with this URL, -1 when none. */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getUrl().equals(uri)) {
                return i;
            }
        }
        return -1;
    }
}
