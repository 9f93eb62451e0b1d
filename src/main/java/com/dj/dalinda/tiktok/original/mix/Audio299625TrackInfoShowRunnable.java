package com.dj.dalinda.tiktok.original.mix;

/**
 * Closes the progress dialog and shows the track info dialog with only the item's title and description.
 */
final class Audio299625TrackInfoShowRunnable implements Runnable {
	// OUTER CLASS INSTANCE
	final Audio299625 l;
	final AudioItem item;

	/**
	 * Constructor
	 * 
	 * @param trackInfoListener
	 *            The activity that shows the track info.
	 * @param audioItem
	 *            The AudioItem object to use.
	 */
	Audio299625TrackInfoShowRunnable(final Audio299625 trackInfoListener, final AudioItem audioItem) {
		l = trackInfoListener;
		item = audioItem;
	}

	@Override
	public final void run() {
		l.removeDialog(3);
		l.finishTrackInfoRequest();
		l.prepareTrackInfoDialog();
		l.trackInfoTitle = item.title;
		l.trackInfoArtist = "";
		l.trackInfoAlbum = "";
		l.trackInfoYear = "";
		l.trackInfoShoutcast = "";
		l.trackInfoDescription = item.description;
		l.updateTrackInfo();
		l.showingTrackInfo = true;
		l.showDialog(2);
	}
}
