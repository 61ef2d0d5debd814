package com.norsafen.tadarusalquran;

/**
 * Ordinal lookup tables for switches over the player enums.
 */
final class EnumSwitchMaps2 {
  static final int[] playOrderMap = new int[PlayOrder.values().length];
  static final int[] playlistErrorMap;
  static final int[] playerStateMap;
  static final int[] repeatModeMap;

  static {
    try {
      playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    playlistErrorMap = new int[PlaylistError.values().length];
    try {
      playlistErrorMap[PlaylistError.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playlistErrorMap[PlaylistError.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      playlistErrorMap[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    playerStateMap = new int[PlayerState.values().length];
    try {
      playerStateMap[PlayerState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playerStateMap[PlayerState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      playerStateMap[PlayerState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      playerStateMap[PlayerState.Paused.ordinal()] = 4;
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
