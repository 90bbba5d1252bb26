/*
 * Holds one playlist track's URI, metadata and source kind, and can be written to a Parcel so it
 * can travel in Intents and Bundles. Source turns the resource arrays' track-type strings into
 * enum values, falling back to ASSET. Equality and the hash code both cover all seven fields, and
 * the parcel reads them back in the order they were written. One shared empty item stands for no
 * item.
 */
package com.garvevik.chewing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, FILE, WEB, STREAM;

        /**
         * Only STREAM is live; WEB, the other remote kind, is the one isDownloadable accepts.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The track type strings of the resource arrays: "asset", "file", "web" or "stream",
         * ignoring case. Anything else is an asset, the kind of the bundled sounds.
         */
        public static Source fromTrackType(final String trackType) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(trackType)) {
                    return source;
                }
            }
            // Reached for null too, since equalsIgnoreCase returns false for it; e.g. "mp3" or
            // null gives ASSET.
            return ASSET;
        }
    }

    /**
     * The constructor leaves artist, album and year null; the static block below sets them to ""
     * so the empty item has no null field.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    static {
        EMPTY.artist = "";
        EMPTY.album = "";
        EMPTY.year = "";
    }

    /**
     * ASSET: file name inside the playlist's asset folder; FILE: absolute path; WEB and STREAM:
     * http(s) URL.
     */
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(final String uri, final String title, final String description, final Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The one shared empty item; Audio95254 uses it as "no current item" when comparing.
     */
    public static AudioItem empty() {
        // Every caller gets the same instance, and its fields are public, so callers must not
        // change them.
        return EMPTY;
    }

    public static boolean isSame(final AudioItem a, final AudioItem b) {
        return ObjectUtil.equal(a, b);
    }

    /**
     * Null gives "", otherwise the trimmed uri without one trailing '/', so "http://a/b/" and
     * " http://a/b" compare as the same track.
     */
    public static String normalizeUri(final String uri) {
        if (uri == null) {
            return "";
        }
        final String trimmed = uri.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    public boolean isDownloadable() {
        return source == Source.WEB;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean hasWebUri() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
            || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(uri, other.uri)
            && ObjectUtil.equal(title, other.title)
            && ObjectUtil.equal(artist, other.artist)
            && ObjectUtil.equal(album, other.album)
            && ObjectUtil.equal(year, other.year)
            && ObjectUtil.equal(description, other.description)
            && source == other.source;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike.
        return Objects.hash(uri, title, artist, album, year, description, source);
    }

    // ********* Parcelable *********

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // A null source is written as a null string, which createFromParcel turns back into null.
        dest.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Parcel values carry no names, so these reads must follow writeToParcel's order
            // exactly.
            final String uri = in.readString();
            final String title = in.readString();
            final String artist = in.readString();
            final String album = in.readString();
            final String year = in.readString();
            final String description = in.readString();
            final String source = in.readString();
            // Source.valueOf throws IllegalArgumentException for a name that matches no constant.
            final AudioItem item = new AudioItem(uri, title, description, source == null ? null : Source.valueOf(source));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
