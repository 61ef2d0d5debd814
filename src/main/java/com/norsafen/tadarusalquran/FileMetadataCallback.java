/*
 * When a track's tags have been read, this callback closes the "getting track info" dialog and
 * drops the activity's loader. It then fills the activity's shared track-info fields from the item
 * and the tags, and opens the track-info dialog. A null info still opens the dialog, with artist,
 * album and year left empty.
 */
package com.norsafen.tadarusalquran;

/** Audio105366's receiver of the tags read by FileInfoTask or AssetInfoTask. */
final class FileMetadataCallback implements MetadataCallback {
    final Audio105366 audio;
    final AudioItem item;

    FileMetadataCallback(Audio105366 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(Audio105366.DIALOG_GET_TRACK_INFO);
        Audio105366.clearTrackInfoLoader(audio);
        // Title and description come from the item, not the tags, so they appear even when reading
        // failed.
        audio.trackInfoTitle = item.getTitle();
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Emptied so that a value left on the activity by an earlier track does not show in this
        // dialog.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio105366.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        Audio105366.clearTrackInfoItem(audio);
        audio.showDialog(Audio105366.DIALOG_TRACK_INFO);
    }
}
