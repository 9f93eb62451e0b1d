package com.dj.dalinda.tiktok.original.mix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the cache index (AUDIO_CACHE) under FILENAME in app storage, in a background thread, through a temporary
 * file so that the saved index stays whole. Broadcasts SAVED, CANCELLED when the service is stopped before it is
 * done, or ERROR; each with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.dj.dalinda.tiktok.original.mix.extra.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        File temp = getFileStreamPath(fileName + ".tmp");
        String event;
        try {
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(temp.getName(), Context.MODE_PRIVATE)));
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
            if (!cancelled && temp.renameTo(getFileStreamPath(fileName))) {
                event = "SAVED";
            } else {
                temp.delete();
                event = cancelled ? "CANCELLED" : "ERROR";
            }
        } catch (IOException e) {
            temp.delete();
            event = "ERROR";
        }
        Intent result = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", fileName);
        sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
