/*
 * Forwards a metadata download for one item to the activity's showTrackInfo. On error code -3 or
 * -1 it records the failing stream URL in the activity's lastBadHtml, and it ignores any other
 * code.
 */
package com.dj.dalinda.tiktok.original.mix;

final class
Audio299626TrackInfoDownloadListener
		implements HtmlLoadTask.DownloadListener {

	Audio299626TrackInfoDownloadListener(Audio299626 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void
	onDownloaded(DownloadResult downloadresult) {
		activity.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void
	onError(String streamUrl, int error) {
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = streamUrl;
			break;

		default:
			break;
		}
	}

	final Audio299626 activity;
	final AudioItem item;
}
