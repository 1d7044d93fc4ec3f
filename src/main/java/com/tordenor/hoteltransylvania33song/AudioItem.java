/*
 * Describes a playlist track and carries it between components as a Parcelable. Its Type decides
 * where the track is read from and whether the audio cache may keep it. equals compares every
 * field while the hash uses only the uri, so equal items always hash alike.
 */
package com.tordenor.hoteltransylvania33song;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist. uri is the asset file name for an asset track, otherwise its address,
 * and is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of track, named as in the track types array: asset, url, stream or playlist (a remote
     * .m3u list that expands into its tracks).
     */
    public enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        static Type parse(String name) {
            // Case and surrounding spaces are ignored, so " url " parses as URL; an unknown name
            // throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance with no uri, returned by every call of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.URL);

    final String uri;
    final String title;
    final String description;
    final Type type;
    /**
     * The tag fields are mutable and may be set after construction.
     */
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The asset path of this asset track in the list's folder; the uri alone when there is none.
     */
    String getAssetPath(String folder) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3", and a null or empty
        // folder gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isUrl() {
        // An asset never counts as a URL, even when its name looks like a network address.
        return !isAsset() && URLUtil.isNetworkUrl(uri);
    }

    /**
     * Only downloadable tracks can be kept in the audio cache; assets are on the device already
     * and live streams never end.
     */
    boolean isCacheable() {
        return type == Type.URL && isUrl();
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://a/b/ " and "http://a/b" compare equal.
     */
    static String normalizeUri(String uri) {
        String result = uri.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Items that differ only in title or tags share a hash, which equals allows.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The reads in CREATOR must match this order field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The fields are read in write order: uri, title, description, then the type by its
            // name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
