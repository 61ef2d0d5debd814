package com.norsafen.tadarusalquran;

final class PlayerTrackLoadRunnable implements Runnable {
    final Audio119999 owner;
    final AudioItem item;
    final StreamMetadata callback;

    PlayerTrackLoadRunnable(Audio119999 audio, AudioItem audioItem, StreamMetadata metadata) {
        super();
        this.owner = audio;
        this.item = audioItem;
        this.callback = metadata;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio119999.access$3200(this.owner, this.item, this.callback);
        Audio119999.access$4600(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Audio119999.access$4100(this.owner, this.item.getUrl());
    }
}
