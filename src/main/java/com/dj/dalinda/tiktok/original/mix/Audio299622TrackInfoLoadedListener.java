package com.dj.dalinda.tiktok.original.mix;

/**
 * Track info listener that fills in the track details of the activity and shows the track info dialog.
 */
final class Audio299622TrackInfoLoadedListener implements TrackInfoListener {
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
	Audio299622TrackInfoLoadedListener(final Audio299622 activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();

		activity.trackInfoTitle = item.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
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
}
