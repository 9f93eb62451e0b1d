package com.dj.dalinda.tiktok.original.mix;

/** One track's entry in the cache index: its downloaded file, its state and its playback bookmark. */
final class CacheItem {

    /** What is happening to a track, as the cache service and the screens record it. */
    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    CacheState state = CacheState.NONE;
    String filePath = "";
    int progress;

    /** The entry of a track the index does not hold. */
    static CacheItem emptyItem() {
        return EMPTY;
    }
}
