package com.norsafen.tadarusalquran;

/** Told by a {@link CacheStore} when the state of one of its tracks changes. */
public interface CacheListener {

    /**
     * fromURI is the track's URI, the key the cache keeps it under.
     */
    void onStatusChanged(String fromURI, CacheState status);
}
