package com.dj.dalinda.tiktok.original.mix;

/** What a live stream's status page (Shoutcast's /7.html) tells: status, listeners, bitrate, song. */
final class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String currentSong;

    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** The one "no data" result, compared by identity. */
    static DownloadResult empty() {
        return EMPTY;
    }

    String getCurrentSong() {
        return currentSong;
    }
}
