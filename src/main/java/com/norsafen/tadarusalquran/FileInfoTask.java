/*
 * Reads an audio file's tags with MediaMetadataRetriever on the AsyncTask background thread. It
 * builds a TrackInfo from the title, the artist (or the album artist when the artist tag is
 * missing), the album, year, duration and genre. The result is handed to the callback on the main
 * thread. A null path or a retriever failure gives TrackInfo.empty(), and cancelling drops the
 * callback so nothing is delivered.
 */
package com.norsafen.tadarusalquran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads the tags of a local audio file, as AssetInfoTask does for an asset. */
final class FileInfoTask extends AsyncTask<String, Void, TrackInfo>
        implements TrackInfoLoader {
    private MetadataCallback listener;

    FileInfoTask(MetadataCallback l) {
        this.listener = l;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (paths[0] != null) {
            try {
                retriever.setDataSource(paths[0]);
                // The album artist is used only when the artist tag is null, not when it is an
                // empty string.
                String artist = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ARTIST);
                return new TrackInfoBuilder()
                        .setTitle(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(artist != null ? artist : retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (RuntimeException e) {
                // The retriever reports unreadable paths and files as runtime exceptions; these
                // end here and fall through to the empty info.
                e.printStackTrace();
            } finally {
                try {
                    // Releasing in finally frees the native retriever on both the return path and
                    // the failure path. The catch is required because release is declared to throw
                    // IOException.
                    retriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected void onCancelled() {
        // Clearing the listener lets go of the caller's callback. onPostExecute also checks
        // isCancelled and the listener before delivering anything.
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(result);
        }
    }
}
