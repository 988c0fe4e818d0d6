/*
 * Describes one track: its uri, display texts, optional tags and a TrackType that decides how it
 * is played (asset, downloadable file, or stream). Identity between items rests on a non-empty uri
 * only. The Parcelable implementation writes the seven fields in a fixed order and CREATOR reads
 * them back in that same order, storing the type by its enum name.
 */
package net.mivorio.dev260045.app406724;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. Parcelable so that screens can keep it in Bundles and Intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The vocabulary of the track-type arrays.
     */
    public enum TrackType {
        STREAM, ASSET, FILE, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Case-insensitive; unknown strings are FILE. */
        static TrackType fromString(String s) {
            if (s != null) {
                switch (s.trim().toLowerCase(Locale.ROOT)) {
                    case "stream":
                        return STREAM;
                    case "asset":
                        return ASSET;
                    case "playlist":
                        return PLAYLIST;
                    default:
                        break;
                }
            }
            return FILE;
        }
    }

    /**
     * Shared by every caller of empty(); its fields are public, so changing them changes it for
     * all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.STREAM);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    public boolean isRemote() {
        // Only the http and https prefixes count, and the check is case-sensitive.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        if (other == this) {
            return true;
        }
        // Two distinct items with null or empty uris are never the same.
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null first argument gives false.
        return a != null && a.isSameAs(b);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // A null type is written as null and restored as null; otherwise the enum name round-trips
        // through valueOf.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The read order here must match writeToParcel exactly.
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description, type != null ? TrackType.valueOf(type) : null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
