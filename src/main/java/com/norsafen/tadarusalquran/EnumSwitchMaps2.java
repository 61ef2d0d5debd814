package com.norsafen.tadarusalquran;

/**
 * Ordinal lookup tables for switches over the player enums.
 */
final class EnumSwitchMaps2 {
  static final int[] playOrderMap = new int[PlaylistMode.values().length];
  static final int[] playlistErrorMap;
  static final int[] playerStateMap;
  static final int[] repeatModeMap;

  static {
    try {
      playOrderMap[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playOrderMap[PlaylistMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    playlistErrorMap = new int[PlaylistStatus.values().length];
    try {
      playlistErrorMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playlistErrorMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      playlistErrorMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    playerStateMap = new int[PlaybackState.values().length];
    try {
      playerStateMap[PlaybackState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playerStateMap[PlaybackState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      playerStateMap[PlaybackState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      playerStateMap[PlaybackState.Paused.ordinal()] = 4;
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
