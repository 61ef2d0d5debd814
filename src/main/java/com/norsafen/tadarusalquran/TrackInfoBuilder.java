/*
 * Collects tag values through chained setters and turns them into a TrackInfo. Fields that are
 * never set stay null, so TrackInfo.empty(), built with nothing set, has all six values null.
 */
package com.norsafen.tadarusalquran;

final class TrackInfoBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    TrackInfoBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    TrackInfoBuilder setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    TrackInfoBuilder setAlbum(String album) {
        this.album = album;
        return this;
    }

    TrackInfoBuilder setYear(String year) {
        this.year = year;
        return this;
    }

    TrackInfoBuilder setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    TrackInfoBuilder setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * Each call makes a new TrackInfo from the current values, so the builder can be changed and
     * built again.
     */
    TrackInfo build() {
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
