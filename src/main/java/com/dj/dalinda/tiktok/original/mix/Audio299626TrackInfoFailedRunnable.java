/*
 * Ends a failed track info request: it removes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.widget.Toast;

final class
Audio299626TrackInfoFailedRunnable
		implements Runnable {

	Audio299626TrackInfoFailedRunnable(Audio299626 audio) {
		activity = audio;
	}

	@Override
	public final void
	run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio299626 activity;
}
