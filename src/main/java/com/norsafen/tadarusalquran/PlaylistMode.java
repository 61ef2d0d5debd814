package com.norsafen.tadarusalquran;

/** Order in which a playlist is played. */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
