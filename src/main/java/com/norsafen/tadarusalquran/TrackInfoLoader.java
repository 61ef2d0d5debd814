package com.norsafen.tadarusalquran;

/** A running track info task (MetadataFetchTask, FileInfoTask, AssetInfoTask). */
interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
