/*
 * Shows track info without tags. It removes dialog 3, clears the activity's lookup and pending
 * item, fills only the title and description from the item, blanks the rest, resets the scroll and
 * shows dialog 2.
 */
package com.dj.dalinda.tiktok.original.mix;

final class
Audio299626TrackInfoShowRunnable
		implements Runnable {

	Audio299626TrackInfoShowRunnable(Audio299626 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void
	run() {
		activity.removeDialog(3);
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
		activity.showDialog(2);
	}

	final Audio299626 activity;
	final AudioItem item;
}
