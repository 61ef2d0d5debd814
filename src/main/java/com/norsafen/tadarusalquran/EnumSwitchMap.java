package com.norsafen.tadarusalquran;

final class EnumSwitchMap {
    static final int[] $SwitchMap$com$norsafen$tadarusalquran$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$norsafen$tadarusalquran$PlaylistError;
    static final int[] $SwitchMap$com$norsafen$tadarusalquran$PlaybackState;
    static final int[] $SwitchMap$com$norsafen$tadarusalquran$RepeatMode;

    static {
        try {
            $SwitchMap$com$norsafen$tadarusalquran$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$norsafen$tadarusalquran$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$norsafen$tadarusalquran$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$norsafen$tadarusalquran$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$norsafen$tadarusalquran$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$norsafen$tadarusalquran$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$norsafen$tadarusalquran$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$norsafen$tadarusalquran$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$norsafen$tadarusalquran$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$norsafen$tadarusalquran$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$norsafen$tadarusalquran$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$norsafen$tadarusalquran$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$norsafen$tadarusalquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$norsafen$tadarusalquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$norsafen$tadarusalquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
