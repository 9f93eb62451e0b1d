/*
 * Receives looked-up track info for one item and fills the viewer's track-info fields. It takes
 * the title and description from the item and the artist, album and year from the result, or blank
 * strings when the result is null. It then closes dialog 3 and opens dialog 2.
 */
package com.dj.dalinda.tiktok.original.mix;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio299632 viewer;
    final AudioItem item;

    TrackInfoLoadedListener(Audio299632 audioViewer, AudioItem audioItem) {
        viewer = audioViewer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        viewer.removeDialog(3);
        viewer.finishTrackInfoRequest();
        viewer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            viewer.trackInfoArtist = trackInfo.artist;
            viewer.trackInfoAlbum = trackInfo.album;
            viewer.trackInfoYear = trackInfo.year;
        } else {
            viewer.trackInfoArtist = "";
            viewer.trackInfoAlbum = "";
            viewer.trackInfoYear = "";
        }
        // The shoutcast field is always blanked, whatever the lookup returned.
        viewer.trackInfoShoutcast = "";
        viewer.trackInfoDescription = item.description;
        viewer.resetTrackInfoScroll();
        viewer.showingTrackInfo = true;
        viewer.clearPendingTrackItem();
        viewer.showDialog(2);
    }
}
