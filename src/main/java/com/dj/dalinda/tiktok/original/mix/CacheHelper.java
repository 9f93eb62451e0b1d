package com.dj.dalinda.tiktok.original.mix;

/** The cache index as AudioCacheService and AudioCacheMap offer it: each track uri with its {@link CacheItem}. */
interface CacheHelper {

    /** Hears each change of an entry's state. */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    boolean containsItem(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    CacheItem getItem(String uri);

    String getFilePath(String uri);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    void setProgress(String uri, int percent);

    void updateItem(String uri, int percent, CacheItem.CacheState status);

    String getCacheDirPath();

    String getTempPath(String uri);

    String createFilePath(String uri);

    void setListener(CacheListener listener);
}
