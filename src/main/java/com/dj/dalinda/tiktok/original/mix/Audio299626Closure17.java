package com.dj.dalinda.tiktok.original.mix;

final class
Audio299626Closure17
		implements TrackInfoListener {

	Audio299626Closure17(Audio299626 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void
	onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio299626.access$5100(outer);
		outer.trackTitle = item.title;
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackFileName = item.fileName;
		Audio299626.access$4900(outer);
		outer.trackInfoReady = true;
		Audio299626.access$5300(outer);
		outer.showDialog(2);
	}

	final Audio299626 outer;
	final AudioItem item;
}
