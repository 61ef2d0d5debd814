/*
 * Receives a fetched TrackInfo for one item and fills the owner's info fields, then shows the
 * track-info dialog (id 2).
 */
package com.norsafen.tadarusalquran;

final class TrackInfoListener implements MetadataCallback {
    final Audio119999 owner;
    final AudioItem item;

    TrackInfoListener(Audio119999 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.infoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and genre blank.
        if (info != null) {
            this.owner.infoArtist = info.getArtist();
            this.owner.infoAlbum = info.getAlbum();
            this.owner.infoGenre = info.getGenre();
        } else {
            this.owner.infoGenre = "";
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
        }
        // The comment is always cleared, and the title and description come from the item, not
        // from the fetched info.
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.getDescription();
        this.owner.scrollPosition = 0;
        this.owner.showingTrackInfo = true;
        // The task reference is cleared so a later cancel does not act on this finished lookup.
        this.owner.infoTask = null;
        this.owner.showDialog(2);
    }
}
