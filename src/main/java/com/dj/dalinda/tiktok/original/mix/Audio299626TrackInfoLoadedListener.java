package com.dj.dalinda.tiktok.original.mix;

final class
Audio299626TrackInfoLoadedListener
		implements TrackInfoListener {

	Audio299626TrackInfoLoadedListener(Audio299626 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void
	onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final Audio299626 outer;
	final AudioItem item;
}
