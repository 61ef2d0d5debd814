package com.norsafen.tadarusalquran;

/**
 * Defines four ordinal-indexed tables that turn PlaylistMode, PlaylistStatus, PlaybackState and
 * RepeatMode constants into switch case numbers counting from 1. They are built once in the static
 * initializer. For example, the slot at PlaybackState.Paused.ordinal() holds 4 and the slot at
 * RepeatMode.ALL_TRACKS.ordinal() holds 3. Constants without an entry read as 0 and so match none
 * of the numbered cases.
 */
final class EnumSwitchMapTwo {
    static final int[] playlistModeMap;
    static final int[] playlistStatusMap;
    static final int[] playbackStateMap;
    static final int[] repeatModeMap;

    static
    {
      // Allocating from values().length keeps every ordinal in range, even for constants that get
      // no number below.
      playlistModeMap = new int[PlaylistMode.values().length];
      try
      {
        // A NoSuchFieldError for a constant missing from the enum is caught per entry, so the
        // remaining entries and the class initialization still complete.
        playlistModeMap[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
      }
      catch (NoSuchFieldError e1)
      {
      }
      try
      {
        playlistModeMap[PlaylistMode.SHUFFLE.ordinal()] = 2;
      }
      catch (NoSuchFieldError e2)
      {
      }
      playlistStatusMap = new int[PlaylistStatus.values().length];
      try
      {
        playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      }
      catch (NoSuchFieldError e3)
      {
      }
      try
      {
        playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      }
      catch (NoSuchFieldError e4)
      {
      }
      try
      {
        playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      }
      catch (NoSuchFieldError e5)
      {
      }
      playbackStateMap = new int[PlaybackState.values().length];
      try
      {
        playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
      }
      catch (NoSuchFieldError e6)
      {
      }
      try
      {
        playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
      }
      catch (NoSuchFieldError e7)
      {
      }
      try
      {
        playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
      }
      catch (NoSuchFieldError e8)
      {
      }
      try
      {
        playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
      }
      catch (NoSuchFieldError e9)
      {
      }
      repeatModeMap = new int[RepeatMode.values().length];
      try
      {
        repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
      }
      catch (NoSuchFieldError e10)
      {
      }
      try
      {
        repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
      }
      catch (NoSuchFieldError e11)
      {
      }
      try
      {
        repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      }
      catch (NoSuchFieldError e12)
      {
      }
    }
  }
