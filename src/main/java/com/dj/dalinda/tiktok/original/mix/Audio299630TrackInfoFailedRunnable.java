/*
 * Closes dialog 3 of the Audio299630 screen and shows a long toast saying the track info could not
 * be got; it changes no other state.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.widget.Toast;

final class Audio299630TrackInfoFailedRunnable implements Runnable {
	final Audio299630 audio;

	Audio299630TrackInfoFailedRunnable(Audio299630 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast
				.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
