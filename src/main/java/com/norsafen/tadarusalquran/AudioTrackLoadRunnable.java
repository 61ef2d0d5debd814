/*
 * Swaps the dialog with id 3 for the track-info dialog (id 2). It first loads the item and stream
 * metadata into the owner and resets the info scroll position.
 */
package com.norsafen.tadarusalquran;

final class AudioTrackLoadRunnable implements Runnable {
    final Audio120003 owner;
    final AudioItem item;
    final StreamMetadata metadata;

    AudioTrackLoadRunnable(Audio120003 audio, AudioItem audioItem, StreamMetadata metadata) {
        this.owner = audio;
        this.item = audioItem;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio120003.applyStreamMetadata(this.owner, this.item, this.metadata);
        Audio120003.resetTrackInfoScrollY(this.owner);
        // Set before showDialog so the owner knows the info dialog is open.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
