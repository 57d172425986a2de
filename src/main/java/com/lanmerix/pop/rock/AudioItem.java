/*
 * Holds one track's URI, text fields and TrackType, and sends it between components as a
 * Parcelable. writeToParcel and CREATOR must keep the same field order. URI rules live in
 * sameTrack, hasWebUri, isAsset and isDownloadable. equals and hashCode compare all seven fields
 * exactly, so two items can be the same track by sameTrack and still be unequal.
 */
package com.lanmerix.pop.rock;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings go into the constructor in the order writeToParcel wrote
            // them: uri, title, description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A null name was written for a null trackType. valueOf throws
            // IllegalArgumentException on a name the enum does not have.
            item.trackType = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item without a URI: the URI comparisons of the callers match nothing with it.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * The URI trimmed and without trailing slashes, for comparisons (which ignore case).
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Whether both items name the same audio: the same URI, ignoring case and trailing slashes.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean hasWebUri() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A web file, not an asset.
     */
    public boolean isDownloadable() {
        // An ASSET item is never downloadable, even when its URI starts with http.
        return hasWebUri() && !isAsset();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum is written by name, and null stands for a missing trackType; CREATOR turns the
        // name back into the enum.
        out.writeString(trackType != null ? trackType.name() : null);
    }
}
