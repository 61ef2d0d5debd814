/*
 * Shows the track-info dialog with only the item's own title and description when no stream
 * metadata is used.
 */
package com.norsafen.tadarusalquran;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio119999 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio119999 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clears the pending lookup so no other handler treats it as still running.
        this.owner.pendingItem = null;
        this.owner.infoTask = null;
        this.owner.infoTitle = this.item.getTitle();
        // Metadata fields are set to empty strings rather than left from a previous track.
        this.owner.infoGenre = "";
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.getDescription();
        this.owner.scrollPosition = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
