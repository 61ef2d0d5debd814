package com.norsafen.tadarusalquran;

final class EnumSwitchMapTwo {
    static final int[] $SwitchMap$com$norsafen$tadarusalquran$ShuffleMode;
    static final int[] $SwitchMap$com$norsafen$tadarusalquran$PlaylistError;
    static final int[] $SwitchMap$com$norsafen$tadarusalquran$PlaybackState;
    static final int[] $SwitchMap$com$norsafen$tadarusalquran$RepeatMode;

    static
    {
      $SwitchMap$com$norsafen$tadarusalquran$ShuffleMode = new int[PlaylistMode.values().length];
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$ShuffleMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
      }
      catch (NoSuchFieldError e1)
      {
      }
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$ShuffleMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
      }
      catch (NoSuchFieldError e2)
      {
      }
      $SwitchMap$com$norsafen$tadarusalquran$PlaylistError = new int[PlaylistStatus.values().length];
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      }
      catch (NoSuchFieldError e3)
      {
      }
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      }
      catch (NoSuchFieldError e4)
      {
      }
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      }
      catch (NoSuchFieldError e5)
      {
      }
      $SwitchMap$com$norsafen$tadarusalquran$PlaybackState = new int[PlaybackState.values().length];
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
      }
      catch (NoSuchFieldError e6)
      {
      }
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
      }
      catch (NoSuchFieldError e7)
      {
      }
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
      }
      catch (NoSuchFieldError e8)
      {
      }
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
      }
      catch (NoSuchFieldError e9)
      {
      }
      $SwitchMap$com$norsafen$tadarusalquran$RepeatMode = new int[RepeatMode.values().length];
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      }
      catch (NoSuchFieldError e10)
      {
      }
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      }
      catch (NoSuchFieldError e11)
      {
      }
      try
      {
        $SwitchMap$com$norsafen$tadarusalquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      }
      catch (NoSuchFieldError e12)
      {
      }
    }
  }
