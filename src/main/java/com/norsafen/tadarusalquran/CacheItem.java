package com.norsafen.tadarusalquran;

/** One track of the audio cache (see {@link AudioCacheMap}). */
public final class CacheItem {

    CacheState status = CacheState.NONE;
    /**
     * Whether the file is on disk, kept apart from status.
     */
    boolean downloaded;
    String filePath = "";
    int index;

    static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getStatus() {
        return this.status;
    }

    /**
     * Reports the downloaded flag only; status is not consulted.
     */
    public boolean isCached() {
        return this.downloaded;
    }
}
