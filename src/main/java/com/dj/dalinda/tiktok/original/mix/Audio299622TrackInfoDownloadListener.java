package com.dj.dalinda.tiktok.original.mix;

/**
 * Download listener that hands a downloaded result for an item to the activity and keeps the message of certain
 * errors.
 */
final class Audio299622TrackInfoDownloadListener implements HtmlLoadTask.DownloadListener {
	// OUTER CLASS INSTANCE
	final Audio299622 activity;
	final AudioItem item;

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            The activity that receives the result.
	 * @param audioItem
	 *            The AudioItem object to use.
	 */
	Audio299622TrackInfoDownloadListener(final Audio299622 listener, final AudioItem audioItem) {
		activity = listener;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String message, final int error) {
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
