package com.dj.dalinda.tiktok.original.mix;

import android.os.Environment;

/** What the cache may do on this device: use its storage, and resume the downloads left queued. */
final class CachePrefs {

    /** The cache lives on external storage, so it is usable only while that is mounted. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads resume only where their files can be stored. */
    static boolean shouldResumeDownloads() {
        return isStorageAvailable();
    }
}
