package com.dj.dalinda.tiktok.original.mix;

/** The tags of a track that the track info dialog shows; each may be null. */
final class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
