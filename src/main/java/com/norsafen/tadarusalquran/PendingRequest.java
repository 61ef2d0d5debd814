package com.norsafen.tadarusalquran;

/** A request a screen keeps until it is carried out (Audio104865, Audio145736 hold one). */
final class PendingRequest {
}
