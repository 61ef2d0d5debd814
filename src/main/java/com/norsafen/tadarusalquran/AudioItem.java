package com.norsafen.tadarusalquran;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is played from, its title, description and kind. */
public class AudioItem implements Parcelable {

    /**
     * One shared instance: empty() always returns this same object, with an empty url and type
     * ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, null, null, null);

    private final String url;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String artist;
    private final String album;
    private final String year;
    /**
     * Not set by the constructor; -1 means no position, and the parcel carries it across.
     */
    int index = -1;

    /** url: the http(s) URL of a remote track or stream, or the file name of a bundled one inside the playlist's asset folder. */
    public AudioItem(final String url, final String title, final String description,
                     final TrackType trackType, final String artist, final String album, final String year) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The item that matches no track of any playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /** Position of the track in its playlist, -1 when it is in none. */
    public int getIndex() {
        return index;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Played over the network (remote file or live stream): its URL is worth showing and sharing. */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
    }

    /** A remote file (not a live stream) that can be downloaded into the cache. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * Identity is url plus track type only; title, description and tags are ignored, so one url as
     * ASSET and as REMOTE are different tracks.
     */
    public boolean isSameAs(final AudioItem other) {
        return other != null && url.equals(other.url) && trackType == other.trackType;
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The type travels by name; createFromParcel must read the fields in exactly this order.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeInt(index);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            // Read after construction, last, matching writeToParcel.
            item.index = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
