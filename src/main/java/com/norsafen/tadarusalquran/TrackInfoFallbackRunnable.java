package com.norsafen.tadarusalquran;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio119999 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio119999 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio119999.access$5000(this.owner);
        Audio119999.access$5300(this.owner);
        this.owner.infoTitle = this.item.getTitle();
        this.owner.infoGenre = "";
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.getDescription();
        Audio119999.access$4600(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
