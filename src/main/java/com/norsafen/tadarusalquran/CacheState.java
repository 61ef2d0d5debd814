package com.norsafen.tadarusalquran;

/** State of a track in the cache, and of its playback. */
public enum CacheState {
    /**
     * Covers both download progress and playback, so one value shows either.
     */
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
}
