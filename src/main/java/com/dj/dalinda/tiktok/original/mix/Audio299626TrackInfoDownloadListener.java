package com.dj.dalinda.tiktok.original.mix;

final class
Audio299626TrackInfoDownloadListener
		implements HtmlLoadTask.DownloadListener {

	Audio299626TrackInfoDownloadListener(Audio299626 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void
	onDownloaded(DownloadResult downloadresult) {
		outer.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void
	onError(String s, int i) {
		switch (i) {
		case -3:
		case -1:
			outer.lastBadHtml = s;
			break;

		default:
			break;
		}
	}

	final Audio299626 outer;
	final AudioItem item;
}
