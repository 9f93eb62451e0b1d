package com.dj.dalinda.tiktok.original.mix;

final class
Audio299626TrackInfoShowRunnable
		implements Runnable {

	Audio299626TrackInfoShowRunnable(Audio299626 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void
	run() {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio299626 outer;
	final AudioItem item;
}
