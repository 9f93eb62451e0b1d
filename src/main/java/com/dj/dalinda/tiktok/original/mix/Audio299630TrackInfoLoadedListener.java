/*
 * Receives the looked-up TrackInfo for one AudioItem, closes dialog 3, ends the pending request
 * and fills the screen's trackInfo fields before opening dialog 2. Title and description always
 * come from the item, and the shoutcast field is always emptied.
 */
package com.dj.dalinda.tiktok.original.mix;

final class Audio299630TrackInfoLoadedListener implements TrackInfoListener {
	final Audio299630 audio;
	final AudioItem item;

	Audio299630TrackInfoLoadedListener(Audio299630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.finishTrackInfoRequest();

		audio.trackInfoTitle = item.title;

		// A null TrackInfo still opens the dialog, with artist, album and year as empty strings
		// rather than null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();

		audio.showingTrackInfo = true;
		audio.clearPendingTrackItem();
		audio.showDialog(2);
	}

}
