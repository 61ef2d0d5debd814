/*
 * Loads and saves one Playlist as a JSON document in the app's private files, and runs each
 * operation at most once. start moves state from IDLE to RUNNING and finish moves it to DONE, so a
 * second load or save, or one after a cancel, returns without doing anything. state is volatile
 * because another thread can set it to CANCELLED, and load checks it between reads and before
 * parsing. toJSON and fromJSON use the same keys for the playlist and for each track.
 */
package com.norsafen.tadarusalquran;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The playlist file of a screen (AudioNNNNNN_playlist.json in the app's files dir): loads and
 * saves a playlist as JSON. A PlaylistManager cancels it by setting state to TaskState.CANCELLED.
 */
class PlaylistFile {

    /**
     * Written without the lock when a manager cancels; start and finish change it only under the
     * object's lock.
     */
    volatile TaskState state = TaskState.IDLE;
    /**
     * Set after the file is opened in load and after writing in save; it stays 0 if neither got
     * that far.
     */
    long timestamp;                 // last modified time of the file, in milliseconds
    private Playlist playlist;
    /**
     * Set only when the JSON could not be parsed or built. I/O errors are thrown instead.
     */
    private boolean failed;

    PlaylistFile() {
    }

    PlaylistFile(final Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isPending() {
        return state == TaskState.IDLE;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean hasFailed() {
        return failed;
    }

    /** Reads the file; throws FileNotFoundException if there is none. */
    void load(final Context context, final String filename) throws IOException {
        // Skips silently if the object already ran, is running or was cancelled before starting.
        if (!start()) {
            return;
        }
        try {
            final FileInputStream in = context.openFileInput(filename);
            timestamp = context.getFileStreamPath(filename).lastModified();
            final StringBuilder text = new StringBuilder();
            final Reader reader = new InputStreamReader(in, "UTF-8");
            try {
                final char[] buffer = new char[4096];
                int count;
                // Cancellation is checked before each read of up to 4096 chars, so a cancelled
                // load stops early and leaves playlist unchanged.
                while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            // Partial text from a cancelled read is never parsed into a playlist.
            if (!isCancelled()) {
                playlist = fromJSON(new JSONObject(text.toString()));
            }
        } catch (JSONException e) {
            // Malformed JSON marks the file as failed but is not rethrown, unlike in save.
            // toPlaylist then returns whatever playlist was there before: null for the no-argument
            // constructor.
            failed = true;
        } finally {
            // Runs after success and after any exception alike, so a finished run does not stay
            // RUNNING.
            finish();
        }
    }

    /** The playlist read by load, or null if none was read. */
    Playlist toPlaylist(final Context context) {
        return playlist;
    }

    void save(final Context context, final String filename) throws IOException {
        if (!start()) {
            return;
        }
        try {
            // The text is built before the file is opened, because openFileOutput with
            // MODE_PRIVATE truncates the file and a JSON error would otherwise leave it empty.
            final String text = toJSON(playlist).toString();
            final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            final Writer writer = new OutputStreamWriter(out, "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
        } catch (JSONException e) {
            failed = true;
            // Unlike load, save marks the failure and also rethrows it as an IOException.
            throw new IOException(e);
        } finally {
            finish();
        }
    }

    /**
     * Synchronized so that two threads cannot both see IDLE and run the same operation.
     */
    private synchronized boolean start() {
        if (state != TaskState.IDLE) {
            return false;
        }
        state = TaskState.RUNNING;
        return true;
    }

    /**
     * Leaves CANCELLED in place, so a cancel during a run still reads as cancelled afterwards.
     */
    private synchronized void finish() {
        if (state == TaskState.RUNNING) {
            state = TaskState.DONE;
        }
    }

    private static JSONObject toJSON(final Playlist playlist) throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("id", playlist.getId());
        object.put("folder", playlist.getFolder());
        object.put("source", playlist.getSource().name());
        object.put("ownerClassName", playlist.getOwnerClassName());
        object.put("repeatMode", playlist.getRepeatMode().name());
        object.put("playlistMode", playlist.getPlaylistMode().name());
        object.put("currentIndex", playlist.getCurrentIndex());
        // Options are stored as a nested object of strings, and fromJSON reads them back with
        // getString into a LinkedHashMap.
        object.put("options", new JSONObject(playlist.getOptions()));
        final JSONArray tracks = new JSONArray();
        for (final AudioItem item : playlist.getTracks()) {
            final JSONObject track = new JSONObject();
            track.put("url", item.getUrl());
            track.put("title", item.getTitle());
            track.put("description", item.getDescription());
            track.put("trackType", item.getTrackType().name());
            track.put("artist", item.getArtist());
            track.put("album", item.getAlbum());
            track.put("year", item.getYear());
            tracks.put(track);
        }
        object.put("tracks", tracks);
        return object;
    }

    private static Playlist fromJSON(final JSONObject object) throws JSONException {
        final List<AudioItem> items = new ArrayList<AudioItem>();
        final JSONArray tracks = object.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            // url and trackType are required; getString throws JSONException when either is
            // missing. The other track fields fall back to null. An unknown trackType name makes
            // valueOf throw IllegalArgumentException, not JSONException.
            items.add(new AudioItem(track.getString("url"), track.optString("title", null),
                    track.optString("description", null), TrackType.valueOf(track.getString("trackType")),
                    track.optString("artist", null), track.optString("album", null), track.optString("year", null)));
        }
        final Map<String, String> options = new LinkedHashMap<String, String>();
        final JSONObject optionsObject = object.getJSONObject("options");
        for (final Iterator<String> keys = optionsObject.keys(); keys.hasNext();) {
            final String key = keys.next();
            options.put(key, optionsObject.getString(key));
        }
        // source, repeatMode, playlistMode and currentIndex are required; id, folder and
        // ownerClassName may be absent and then become null.
        return new Playlist(object.optString("id", null), object.optString("folder", null),
                PlaylistSource.valueOf(object.getString("source")), object.optString("ownerClassName", null),
                items, options, RepeatMode.valueOf(object.getString("repeatMode")),
                PlaylistMode.valueOf(object.getString("playlistMode")), object.getInt("currentIndex"));
    }
}
