package com.dj.dalinda.tiktok.original.mix;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index saved under FILENAME in app storage, in a background thread. A missing file loads as an
 * empty index. Broadcasts LOADED with the index (AUDIO_CACHE), CANCELLED when the service is stopped before it is
 * done, or ERROR; each with the FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.dj.dalinda.tiktok.original.mix.extra.";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map;
        String event;
        try {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                map = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            event = cancelled ? "CANCELLED" : "LOADED";
        } catch (IOException e) {
            map = null;
            event = "ERROR";
        }
        Intent result = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", fileName);
        if ("LOADED".equals(event)) {
            result.putExtra(EXTRA + "AUDIO_CACHE", map);
        }
        sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
