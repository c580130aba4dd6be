/*
 * A plain data holder whose public fields callers change directly; artist, album and year start
 * null and are filled in later. Track identity compares only uri and title. The parcel form writes
 * the seven fields in a fixed order that CREATOR reads back in the same order.
 */
package com.norteto.ceramah.ustad;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (an asset path, or an http address for remote files and
 * live streams), what the list shows for it, and the artist, album and year once track info is
 * known. Parcelable so screens can keep it in their saved state and intents.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public PlayerType playerType;

    public AudioItem(String uri, String title, String description, PlayerType playerType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.playerType = playerType;
    }

    /** No track: no real item is the same track as this one. */
    public static AudioItem empty() {
        // The empty uri makes isSameTrack false for this item against anything, even another empty
        // item.
        return new AudioItem("", "", "", PlayerType.ASSET);
    }

    /** Fetched over the network: a remote file or a live stream. */
    public boolean isRemote() {
        // Any player type other than ASSET counts as remote, including a null one.
        return playerType != PlayerType.ASSET;
    }

    public boolean isAsset() {
        return playerType == PlayerType.ASSET;
    }

    /** Has an address a download can fetch (callers also rule out live streams). */
    public boolean isDownloadable() {
        return isRemote() && !TextUtils.isEmpty(uri);
    }

    /** The same address and title; an item without an address matches nothing. */
    public boolean isSameTrack(AudioItem other) {
        // With uri "x.mp3" on both sides, titles "A" and "A" match, "A" and null do not, and two
        // null titles match, because TextUtils.equals treats them as equal.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null a gives false; a null b is handled inside isSameTrack.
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
        // Written by enum name and read back with valueOf, so the writer and the reader must agree
        // on the constant names.
        out.writeString(playerType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor arguments read uri, title and description in that order, matching
            // writeToParcel. playerType is passed as null and set once the three optional fields
            // have been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.playerType = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
