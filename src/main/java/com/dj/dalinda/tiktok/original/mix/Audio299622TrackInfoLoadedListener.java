package com.dj.dalinda.tiktok.original.mix;

/**
 * Track info listener that fills in the track details of the activity and shows the track info dialog.
 */
final class Audio299622TrackInfoLoadedListener implements TrackInfoListener {
	// OUTER CLASS INSTANCE
	final Audio299622 l;
	final AudioItem item;

	/**
	 * Constructor
	 * 
	 * @param trackInfoListener
	 *            The activity that shows the track info.
	 * @param audioItem
	 *            The AudioItem object to use.
	 */
	Audio299622TrackInfoLoadedListener(final Audio299622 trackInfoListener, final AudioItem audioItem) {
		l = trackInfoListener;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		l.removeDialog(3);
		l.finishTrackInfoRequest();

		l.trackInfoTitle = item.title;

		if (trackInfo != null) {
			l.trackInfoArtist = trackInfo.artist;
			l.trackInfoAlbum = trackInfo.album;
			l.trackInfoYear = trackInfo.year;
		} else {
			l.trackInfoArtist = "";
			l.trackInfoAlbum = "";
			l.trackInfoYear = "";
		}

		l.trackInfoShoutcast = "";
		l.trackInfoDescription = item.description;

		l.updateTrackInfo();
		l.showingTrackInfo = true;
		l.prepareTrackInfoDialog();
		l.showDialog(2);
	}
}
