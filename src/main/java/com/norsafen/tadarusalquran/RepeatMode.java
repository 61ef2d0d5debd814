package com.norsafen.tadarusalquran;

/** What happens at the end of a track. */
public enum RepeatMode {
    /**
     * As AudioServiceTest checks, ONE_TRACK replays the same track at its end, and OFF stops after
     * the last track.
     */
    OFF, ONE_TRACK, ALL_TRACKS
}
