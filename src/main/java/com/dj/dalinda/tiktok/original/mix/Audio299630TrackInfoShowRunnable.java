/*
 * Opens dialog 2 for an item without looked-up details. It closes dialog 3 and ends the pending
 * request, then takes only the title and description from the item. Artist, album, year and
 * shoutcast are set to empty strings, so no values from an earlier track remain.
 */
package com.dj.dalinda.tiktok.original.mix;

final class Audio299630TrackInfoShowRunnable implements Runnable {
	final Audio299630 audio;
	final AudioItem item;

	Audio299630TrackInfoShowRunnable(Audio299630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.finishTrackInfoRequest();
	
		audio.clearPendingTrackItem();

		audio
			.trackInfoTitle = item.title;
		audio
			.trackInfoArtist = "";
		audio
			.trackInfoAlbum = "";
		audio
			.trackInfoYear = "";
		audio
			.trackInfoShoutcast = "";
		audio
			.trackInfoDescription = item.description;
			audio.resetTrackInfoScroll();
		audio
			.showingTrackInfo = true;

		audio
			.showDialog(2);
		}
}
