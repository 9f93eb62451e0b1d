/*
 * Reads a bundled track's tags. doInBackground points a MediaMetadataRetriever at the descriptor's
 * byte range and returns readTrackInfo's result, and onPostExecute passes that result, null on
 * failure, to the listener.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track through its asset file descriptor. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out the track inside the packed asset file. A
            // RuntimeException from the retriever makes the result null.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are both released whether the read succeeded or
            // failed.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
