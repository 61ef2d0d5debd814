package com.norsafen.tadarusalquran;

/** What a {@link TextEntry} belongs to. */
interface EntryOwner {
}
