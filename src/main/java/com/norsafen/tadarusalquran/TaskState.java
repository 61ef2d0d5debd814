package com.norsafen.tadarusalquran;

/** State of a background file task (loading, saving, expanding). */
public enum TaskState {
    IDLE, RUNNING, DONE, CANCELLED
}
