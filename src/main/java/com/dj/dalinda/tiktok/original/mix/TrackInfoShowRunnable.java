/*
 * Shows the track-info dialog for an item without any looked-up details. Artist, album, year and
 * shoutcast are blank, while the title and description come from the item. It then closes dialog 3
 * and opens dialog 2, as the loaded-info listener does.
 */
package com.dj.dalinda.tiktok.original.mix;

final class TrackInfoShowRunnable implements Runnable {

    final Audio299632 viewer;
    final AudioItem item;

    TrackInfoShowRunnable(Audio299632 audioViewer, AudioItem audioItem) {
        viewer = audioViewer;
        item = audioItem;
    }

    @Override
    public final void run() {
        viewer.removeDialog(3);
        viewer.finishTrackInfoRequest();
        viewer.clearPendingTrackItem();
        viewer.trackInfoTitle = item.title;
        viewer.trackInfoArtist = "";
        viewer.trackInfoAlbum = "";
        viewer.trackInfoYear = "";
        viewer.trackInfoShoutcast = "";
        viewer.trackInfoDescription = item.description;
        viewer.resetTrackInfoScroll();
        viewer.showingTrackInfo = true;
        viewer.showDialog(2);
    }
}
