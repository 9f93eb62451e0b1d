package com.dj.dalinda.tiktok.original.mix;

/**
 * Download listener that hands a downloaded result for an item to the activity and keeps the stream URL of certain
 * errors.
 */
final class Audio299625TrackInfoDownloadListener implements HtmlLoadTask.DownloadListener {
	final Audio299625 activity;
	final AudioItem item;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            The activity that receives the result.
	 * @param audioItem
	 *            The AudioItem object to use.
	 */
	Audio299625TrackInfoDownloadListener(final Audio299625 activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String streamUrl, final int error) {
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = streamUrl;
			break;
		default:
			break;
		}
	}
}
