package com.norsafen.tadarusalquran;

/** Status of a playlist and of the PlaylistManager working on it. */
public enum PlaylistStatus {
    /**
     * LOADING and EXPANDING each have a CANCELLED_ and ERROR_ form; SAVING has only ERROR_SAVING.
     */
    UNKNOWN, NOT_FOUND, LOADING, FRESH, STALE, EXPANDING, EXPANDED, SAVING, SAVED,
    CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
