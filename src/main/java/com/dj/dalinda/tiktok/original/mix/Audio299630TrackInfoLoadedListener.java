package com.dj.dalinda.tiktok.original.mix;

final class Audio299630TrackInfoLoadedListener implements TrackInfoListener {
	final Audio299630 audio;
	final AudioItem item;

	Audio299630TrackInfoLoadedListener(Audio299630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);

		Audio299630.access$5100(audio);

		audio.trackInfoTitle = item.title;

		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio299630.access$4900(audio);

		audio.showingTrackInfo = true;
		Audio299630.access$5300(audio);
		audio.showDialog(2);
	}

}
