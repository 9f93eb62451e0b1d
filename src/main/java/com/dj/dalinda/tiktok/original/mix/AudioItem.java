/*
 * Holds one track's uri, text and TrackType and classifies it: ASSET items are opened from the
 * app's assets by AudioService, and downloadable means a FILE with an http or https uri. Two items
 * count as the same track when both uri and title match; AudioService uses this to decide between
 * resuming and restarting. The parcel form carries all seven fields in a fixed order.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist: a bundled asset, a remote file, a live stream or a remote playlist. */
public final class AudioItem implements Parcelable {

    /** The kinds of track the screens' track_types arrays name. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Parses a track_types entry; anything unknown is a plain file. */
        public static TrackType parse(String value) {
            // Matching trims and upper-cases in Locale.US, so " stream " gives STREAM; a null,
            // misspelt or empty value gives FILE.
            if (value != null) {
                for (TrackType type : values()) {
                    if (type.name().equals(value.trim().toUpperCase(Locale.US))) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    /**
     * Shared blank item; isSameTrack never matches it, not even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * The constructor does not set artist, album or year, so they stay null until assigned.
     */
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

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean hasWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return trackType == TrackType.FILE && hasWebLink();
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items that both have null uri and
        // title match.
        return other != null && this != EMPTY && other != EMPTY
            && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /**
     * Null on either side gives false: a null a stops here, and a null b fails inside isSameTrack.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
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
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in writeToParcel's order; the null type is replaced four lines on, and valueOf
            // throws for a name that is not in TrackType.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
