package com.norsafen.tadarusalquran;

/** A playlist load a screen keeps until it is done (Audio120003 holds one, only ever cleared). */
final class PlaylistLoader {
}
