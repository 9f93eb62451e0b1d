/*
 * Receives tag results for one item and copies them into the activity's track info fields. It
 * removes dialog 3, clears the pending lookup and item, and then shows dialog 2.
 */
package com.dj.dalinda.tiktok.original.mix;

final class
Audio299626TrackInfoLoadedListener
		implements TrackInfoListener {

	Audio299626TrackInfoLoadedListener(Audio299626 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void
	onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		// A null result, which is what a failed tag read returns, leaves artist, album and year
		// empty. Title and description still come from the item.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearPendingTrackItem();
		activity.showDialog(2);
	}

	final Audio299626 activity;
	final AudioItem item;
}
