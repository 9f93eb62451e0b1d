/*
 * Closes dialog 3 and shows a long toast when track info could not be obtained.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio299632 viewer;

    TrackInfoFailedRunnable(Audio299632 mediaViewer) {
        viewer = mediaViewer;
    }

    @Override
    public final void run() {
        viewer.removeDialog(3);
        Toast.makeText(viewer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
