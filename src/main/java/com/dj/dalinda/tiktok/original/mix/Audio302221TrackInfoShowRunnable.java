/*
 * Opens the track-info dialog for an item without looked-up details. It first closes the
 * getting-track-info dialog, ends the request and clears the pending item. Only the title and
 * description come from the item; artist, album, year and shoutcast are emptied so that nothing
 * from an earlier track shows.
 */
package com.dj.dalinda.tiktok.original.mix;

final class Audio302221TrackInfoShowRunnable
        implements Runnable {
    final Audio302221 activity;
    final AudioItem item;

    Audio302221TrackInfoShowRunnable(Audio302221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio302221.GETTING_TRACK_INFO_DIALOG_ID);
        activity.finishTrackInfoRequest();
        activity.clearPendingTrackItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio302221.TRACK_INFO_DIALOG_ID);
    }
}
