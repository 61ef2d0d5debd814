package com.norsafen.tadarusalquran;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes a Playlist. Screens use new PlaylistBuilder(context) with the screen's asset folder and
 * track arrays; the PlaylistManagers use new PlaylistBuilder(id, folder) to expand a playlist in the
 * background: each entry of type "playlist" is a remote M3U file whose tracks replace it.
 * Building can be cancelled from another thread.
 */
public class PlaylistBuilder {

    private String id;
    private String folder;
    private PlaylistSource source = PlaylistSource.AUTOMATIC;
    private String ownerClassName;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private Map<String, String> options = new LinkedHashMap<String, String>();
    private int currentIndex;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private String[][] trackResources;
    private volatile TaskState state = TaskState.IDLE;

    public PlaylistBuilder(final Context context) {
    }

    public PlaylistBuilder(final String id, final String folder) {
        this.id = id;
        this.folder = folder;
    }

    public PlaylistBuilder setFolder(final String folder) {
        this.folder = folder;
        return this;
    }

    /** The owner screen's class name; it is the id of the playlist. */
    public PlaylistBuilder setOwnerClassName(final String ownerClassName) {
        this.ownerClassName = ownerClassName;
        return this;
    }

    public PlaylistBuilder setSource(final PlaylistSource source) {
        this.source = source;
        return this;
    }

    public PlaylistBuilder setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(final PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setOptions(final Map<String, String> options) {
        this.options = new LinkedHashMap<String, String>(options);
        return this;
    }

    public PlaylistBuilder setCurrentIndex(final int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    /** Tracks the playlist already has (e.g. those of the playlist being expanded). */
    public PlaylistBuilder setTracks(final List<AudioItem> items) {
        tracks.clear();
        tracks.addAll(items);
        return this;
    }

    /** Adds the tracks of the screen's arrays R.array.AudioNNNNNN_track_files/_titles/_descriptions/_types. */
    public PlaylistBuilder setTracks(final Context context, final int filesResId, final int titlesResId,
                                     final int descriptionsResId, final int typesResId) {
        final Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }

    /**
     * Adds one track per entry when the playlist is built: a file name in the asset folder (kept relative to it), or a URL;
     * entries of an expandable type are expanded; tracks already there are not added twice.
     */
    public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                     final String[] types) {
        trackResources = new String[][] {files, titles, descriptions, types};
        return this;
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.IDLE;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /** The playlist, or null when building was cancelled or an entry could not be expanded. */
    public Playlist build() {
        if (isCancelled()) {
            return null;
        }
        state = TaskState.RUNNING;
        final List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        if (trackResources != null) {
            final String[] files = trackResources[0];
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final TrackType type = TrackType.parse(trackResources[3][i]);
                final List<AudioItem> added = new ArrayList<AudioItem>();
                if (type.isExpandable()) {
                    try {
                        added.addAll(expand(files[i], trackResources[1][i], trackResources[2][i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = TaskState.DONE;
                        return null;
                    }
                } else {
                    added.add(new AudioItem(files[i], trackResources[1][i], trackResources[2][i], type, null, null, null));
                }
                for (final AudioItem item : added) {
                    if (indexOf(items, item) == -1) {
                        items.add(item);
                    }
                }
            }
        }
        if (isCancelled()) {
            return null;
        }
        state = TaskState.DONE;
        final String playlistId = id != null ? id : (ownerClassName != null ? ownerClassName : folder);
        return new Playlist(playlistId, folder, source, ownerClassName, items, options, repeatMode,
                playlistMode, currentIndex);
    }

    private static int indexOf(final List<AudioItem> items, final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Reads the M3U file at url: each line that is not a #comment is a track; #EXTINF gives its title. */
    private List<AudioItem> expand(final String url, final String title, final String description)
            throws IOException {
        final List<AudioItem> items = new ArrayList<AudioItem>();
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String trackTitle = null;
            String line;
            while ((line = reader.readLine()) != null && !isCancelled()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    final String trackUrl = new URL(new URL(url), line).toString();
                    items.add(new AudioItem(trackUrl,
                            trackTitle != null ? trackTitle : title + " " + (items.size() + 1),
                            description, TrackType.REMOTE, null, null, null));
                    trackTitle = null;
                }
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        return items;
    }
}
