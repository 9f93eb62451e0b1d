/*
 * Routes the results of an HTML load back to an Audio299630 for one AudioItem: a successful
 * download shows its track info, and errors -1 or -3 record the failing URL.
 */
package com.dj.dalinda.tiktok.original.mix;

final class Audio299630TrackInfoDownloadListener implements HtmlLoadTask.DownloadListener {
	final Audio299630 audio;
	final AudioItem item;

	Audio299630TrackInfoDownloadListener(Audio299630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String streamUrl, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			// Keep the stream URL for these error codes
			audio.lastBadHtml = streamUrl;
			break;
		// Any other status code is ignored, so lastBadHtml keeps its earlier value.
		default:
			break;
		}
	}
}
