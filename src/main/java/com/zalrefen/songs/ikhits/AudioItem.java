package com.zalrefen.songs.ikhits;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset, a web file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the track types array.
     */
    public enum Type {
        /**
         * Parcels carry the constant's name, so renaming a constant breaks reading them.
         */
        ASSET, FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    /** The asset's file name, or the web address. */
    public String uri;
    public String description;
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a web file can be kept in the download cache. */
    public boolean isDownloadable() {
        return type == Type.FILE && uri != null && uri.length() > 0;
    }

    /** A web address means something to others; a bundled asset's name does not. */
    public boolean isUriShareable() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /** The asset's path below the given folder, or the web address. */
    String getPath(String audioFolder) {
        // Only assets get the folder prefix, e.g. folder "audio" and uri "a.mp3" give
        // "audio/a.mp3". A null or empty folder leaves the bare name.
        return isAsset() && audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + uri : uri;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Compares addresses only, ignoring case. A null address on either side never matches,
        // even for the same item.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    static String normalizeUri(String uri) {
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        final AudioItem item = (AudioItem) other;
        // Every field counts here, unlike isSameTrack. play() uses this to decide whether a paused
        // track may resume.
        return Objects.equals(title, item.title) && Objects.equals(album, item.album)
                && Objects.equals(artist, item.artist) && Objects.equals(year, item.year)
                && Objects.equals(uri, item.uri) && Objects.equals(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, album, artist, year, uri, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads the fields back in this same order.
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            // A name that is no Type constant throws.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
