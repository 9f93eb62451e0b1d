/*
 * Closes Audio302221's getting-track-info dialog and shows a long toast saying the track info
 * could not be got. The pending request and the trackInfo fields are left as they were.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.widget.Toast;

final class Audio302221TrackInfoFailedRunnable
        implements Runnable {
    final Audio302221 activity;

    Audio302221TrackInfoFailedRunnable(Audio302221 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio302221.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
