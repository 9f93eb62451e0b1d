package com.dj.dalinda.tiktok.original.mix;

final class
Audio299626Closure18
		implements Runnable {

	Audio299626Closure18(Audio299626 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void
	run() {
		outer.removeDialog(3);
		Audio299626.access$5100(outer);
		Audio299626.access$5300(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackFileName = item.fileName;
		Audio299626.access$4900(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

	final Audio299626 outer;
	final AudioItem item;
}
