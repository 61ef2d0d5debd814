package com.norsafen.tadarusalquran;

final class PlayerTrackLoadRunnable implements Runnable {
    final Audio119999 owner;
    final AudioItem item;
    final StreamMetadata callback;

    PlayerTrackLoadRunnable(Audio119999 audio, AudioItem audioItem, StreamMetadata metadata) {
        this.owner = audio;
        this.item = audioItem;
        this.callback = metadata;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.setTrackInfo(this.item, this.callback);
        this.owner.scrollPosition = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
