package com.dj.dalinda.tiktok.original.mix;

/** Receives on the main thread the tags an info task read, or null when nothing could be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
