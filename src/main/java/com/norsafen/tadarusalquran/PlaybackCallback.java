package com.norsafen.tadarusalquran;

/** Receives the stream status read by MetadataFetchTask, or its error. */
interface PlaybackCallback {
    void onMetadata(StreamMetadata metadata);

    void onError(String url, int errorCode);
}
