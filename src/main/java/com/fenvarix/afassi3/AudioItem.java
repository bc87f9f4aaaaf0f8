package com.fenvarix.afassi3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound bundled in the app's assets, a remote audio file or a live
 * stream. The uri is the asset's file name for a bundled sound and the web address otherwise.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public String uri;
    public AudioItemType type = AudioItemType.ASSET;

    public enum AudioItemType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class AudioItemBuilder {
        public String file;
        public String title;
        public String description;
        public AudioItemType type = AudioItemType.ASSET;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        type = AudioItemType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    /**
     * The bundled sound's path in the assets, relative to the playlist folder: folder "sounds"
     * and uri "a.mp3" give "sounds/a.mp3".
     */
    public String getAssetPath(String folder) {
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /**
     * A remote file can be downloaded into the audio cache; bundled sounds and streams can't.
     */
    public boolean isCacheable() {
        return type == AudioItemType.REMOTE_FILE && hasLink();
    }

    public boolean hasLink() {
        String u = normalizeUri(uri).toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /**
     * True when both are the same track: equal, or with the same URI whatever its case.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || (a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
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
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(uri, other.uri)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
