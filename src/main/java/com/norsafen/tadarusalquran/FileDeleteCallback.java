/*
 * Carries the service, the track URI and the cached file's path through a FileDeleteTask. When the
 * deletion succeeds it marks the track as not downloaded with status READY and broadcasts the
 * deletion; otherwise it broadcasts a file error.
 */
package com.norsafen.tadarusalquran;

/** Ends AudioCacheService.deleteItem once FileDeleteTask has deleted (or failed to delete) the cached file. */
final class FileDeleteCallback {

    final AudioCacheService service;
    final String fromURI;
    final String filepath;

    FileDeleteCallback(AudioCacheService service, String fromURI, String filepath) {
        this.service = service;
        this.fromURI = fromURI;
        this.filepath = filepath;
    }

    void onFileDeleted(boolean deleted) {
        // The cache entry is kept with downloaded cleared and status READY rather than removed,
        // and the broadcast carries the path that was deleted.
        if (deleted) {
            this.service.setDownloaded(this.fromURI, false);
            this.service.setStatus(this.fromURI, CacheState.READY);
            this.service.broadcastDeleted(this.fromURI, this.filepath);
        }
        else {
            this.service.broadcastErrorFile(this.fromURI);
        }
    }
}
