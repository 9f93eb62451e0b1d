/*
 * Shared base for the info loaders, which run as AsyncTasks without progress values. Its static
 * readTrackInfo takes a retriever whose data source is already set, as RemoteInfoTask does. It
 * fills a TrackInfo, falling back to other tags when the first choice is missing.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** The track info loaders the screens keep while their progress dialog shows, and cancel. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the tags of the retriever's data source. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        // Any field stays null when none of its tags is present.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Artist falls back first to album artist, then to author.
        if (info.artist == null) {
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        if (info.artist == null) {
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        }
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Without a year tag, the first four characters of the date tag are used, so
        // "20190315T000000.000Z" gives "2019". A date shorter than four characters leaves year
        // null.
        if (info.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.length() >= 4) {
                info.year = date.substring(0, 4);
            }
        }
        return info;
    }
}
