/*
 * Each array maps an enum constant's ordinal to a case number that starts at 1, so code can switch
 * on table[value.ordinal()]. Any ordinal without an entry stays 0 and reaches the default branch.
 * The tables are filled once, when the class is first used.
 */
package com.norsafen.tadarusalquran;

/**
 * Ordinal lookup tables for switches over the player enums.
 */
final class EnumSwitchMaps2 {
  /**
   * The array is sized from values().length, so every ordinal of the enum loaded at run time is a
   * valid index, including constants not listed below.
   */
  static final int[] playlistModeMap = new int[PlaylistMode.values().length];
  static final int[] playlistStatusMap;
  static final int[] playbackStateMap;
  static final int[] repeatModeMap;

  static {
    // Each store has its own try block. If the named constant is missing from the enum class at
    // run time, NoSuchFieldError is swallowed, only that entry stays 0, and the remaining entries
    // still fill.
    try {
      playlistModeMap[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playlistModeMap[PlaylistMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    playlistStatusMap = new int[PlaylistStatus.values().length];
    try {
      playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    playbackStateMap = new int[PlaybackState.values().length];
    try {
      playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      // Example: a PlaybackState.Playing value looks up 3 here, and a constant with no entry looks
      // up 0.
      playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    repeatModeMap = new int[RepeatMode.values().length];
    try {
      repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
