package com.norsafen.tadarusalquran;

final class TrackInfoListener implements MetadataCallback {
    final Audio119999 owner;
    final AudioItem item;

    TrackInfoListener(Audio119999 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio119999.access$5000(this.owner);
        this.owner.infoTitle = this.item.getTitle();
        if (info != null) {
            this.owner.infoArtist = info.getArtist();
            this.owner.infoAlbum = info.getAlbum();
            this.owner.infoGenre = info.getGenre();
        } else {
            this.owner.infoGenre = "";
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.getDescription();
        Audio119999.access$4600(this.owner);
        this.owner.showingTrackInfo = true;
        Audio119999.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
