package com.norsafen.tadarusalquran;

import java.util.Locale;

/** Kind of a playlist entry, as named in the R.array.AudioNNNNNN_track_types strings. */
public enum TrackType {
    /** A file bundled in the screen's asset folder. */
    ASSET,
    /** A file on a server, played over HTTP and cacheable. */
    REMOTE,
    /** A live (shoutcast) stream. */
    LIVE_STREAM,
    /** A remote M3U playlist, expanded into its tracks. */
    PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    public boolean isExpandable() {
        return this == PLAYLIST;
    }

    /** Reads a track type string such as "asset", "remote", "live_stream" or "playlist". */
    public static TrackType parse(final String name) {
        return valueOf(name.trim().toUpperCase(Locale.US));
    }
}
