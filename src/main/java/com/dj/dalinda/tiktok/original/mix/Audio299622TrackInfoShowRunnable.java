package com.dj.dalinda.tiktok.original.mix;

/**
 * Closes the progress dialog and shows the track info dialog with only the item's title and description.
 */
final class Audio299622TrackInfoShowRunnable implements Runnable {
	final Audio299622 activity;
	final AudioItem item;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            The activity that shows the track info.
	 * @param audioItem
	 *            The AudioItem object to use.
	 */
	Audio299622TrackInfoShowRunnable(final Audio299622 activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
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
}
