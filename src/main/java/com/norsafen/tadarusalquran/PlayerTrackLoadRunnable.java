/*
 * Removes the dialog with id 3 and opens the track-info dialog (id 2) for the item and its stream
 * metadata.
 */
package com.norsafen.tadarusalquran;

final class PlayerTrackLoadRunnable implements Runnable {
    final Audio119999 owner;
    final AudioItem item;
    final StreamMetadata metadata;

    PlayerTrackLoadRunnable(Audio119999 audio, AudioItem audioItem, StreamMetadata metadata) {
        this.owner = audio;
        this.item = audioItem;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.setTrackInfo(this.item, this.metadata);
        // The info view starts from the top each time it opens.
        this.owner.scrollPosition = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
