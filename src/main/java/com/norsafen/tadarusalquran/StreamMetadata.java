/*
 * Immutable holder for one Shoutcast status reading: its seven values are fixed at construction
 * and read only through getters.
 */
package com.norsafen.tadarusalquran;

/**
 * Status of a Shoutcast stream, as its status page (7.html) gives it:
 * current listeners, stream status (1 online, 0 offline), peak listeners,
 * max listeners, unique listeners, bitrate and the song playing.
 */
final class StreamMetadata {
    /**
     * A single shared value with every count at zero and an empty title, not null.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    /**
     * Never null in EMPTY; for other instances it is whatever the constructor was given.
     */
    private final String songTitle;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Returns the same instance on every call, so an empty result can be recognised by reference.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getStreamStatus() {
        return streamStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
