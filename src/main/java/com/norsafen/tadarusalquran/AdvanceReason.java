package com.norsafen.tadarusalquran;

/** Why the playlist moves to another track. */
public enum AdvanceReason {
    MANUAL, TRACK_COMPLETED
}
