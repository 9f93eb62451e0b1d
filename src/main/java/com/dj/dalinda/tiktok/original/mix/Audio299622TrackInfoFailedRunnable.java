package com.dj.dalinda.tiktok.original.mix;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be retrieved.
 */
final class Audio299622TrackInfoFailedRunnable implements Runnable {
	final Audio299622 activity;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            The activity that shows the message.
	 */
	Audio299622TrackInfoFailedRunnable(final Audio299622 activity) {
		super();

		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
