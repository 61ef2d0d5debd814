package com.norsafen.tadarusalquran;

/** How remote tracks are played by default (settings key DEFAULT_PLAY_MODE). */
public enum PlayerType {
    STREAM, DOWNLOAD
}
