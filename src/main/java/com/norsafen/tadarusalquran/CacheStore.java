package com.norsafen.tadarusalquran;

/**
 * What the audio cache keeps for each remote track, by the track's URI: its state,
 * whether its file is downloaded, where the file is, and the position (ayat index)
 * to resume at.
 */
public interface CacheStore {

    boolean hasItem(String fromURI);

    boolean isCached(String fromURI);

    CacheState getStatus(String fromURI);

    CacheItem getItem(String fromURI);

    String getCacheDirectory();

    String getFilePath(String fromURI);

    String getFileName(String fromURI);

    /**
     * Unlike getFilePath, this makes a path for a track not yet stored.
     */
    String createFilePath(String fromURI);

    /**
     * Sets the state together with the ayat index to resume at, in one call.
     */
    void setItemStatusAt(String fromURI, int ayat, CacheState status);

    void setItemIndex(String fromURI, int index);

    void setStatus(String fromURI, CacheState status);

    void setFilePath(String fromURI, String filepath);

    /**
     * Downloaded is kept apart from status; the two are set separately.
     */
    void setDownloaded(String fromURI, boolean downloaded);

    void setListener(CacheListener listener);
}
