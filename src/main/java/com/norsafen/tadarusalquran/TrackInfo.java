package com.norsafen.tadarusalquran;

/**
 * Tags of a track file: title, artist, album, year, duration and genre.
 * Built by TrackInfoBuilder in FileInfoTask and AssetInfoTask.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfoBuilder().build();

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    TrackInfo(String title, String artist, String album, String year,
            String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getGenre() {
        return genre;
    }
}
