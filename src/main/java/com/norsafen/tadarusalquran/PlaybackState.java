package com.norsafen.tadarusalquran;

/** State of the AudioService player, broadcast by name. */
public enum PlaybackState {
    Stopped, Preparing, Playing, Paused
}
