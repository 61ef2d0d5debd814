package com.norsafen.tadarusalquran;

/** Receives the tags read by FileInfoTask or AssetInfoTask. */
interface MetadataCallback {
    void onTrackInfo(TrackInfo info);
}
