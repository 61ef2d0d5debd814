package com.norsafen.tadarusalquran;

/** Where a playlist comes from. */
public enum PlaylistSource {
    AUTOMATIC
}
