package com.dj.dalinda.tiktok.original.mix;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a cached file off the main thread and tells its callback, on the main thread, whether the file is gone. */
final class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Hears whether the file is gone. */
    interface DeleteCallback {
        void onResult(boolean done);
    }

    private final DeleteCallback callback;

    CacheDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean done) {
        callback.onResult(done);
    }
}
