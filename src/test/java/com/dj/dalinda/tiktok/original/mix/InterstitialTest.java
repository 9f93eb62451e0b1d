/*
 * Checks that showing an AdMobInterstitial over a screen pauses the AudioService track that is
 * playing, and that the next device run resumes the same track and fires the completion callback.
 * Host passes each started service intent to its service at once through the shared static Device,
 * so the ad's pause lands before show returns; the test must assign that Device before any Host
 * exists.
 */
package com.dj.dalinda.tiktok.original.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** InterstitialHelperBase.show with AdMobInterstitial around the playing track. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * Static so that Host, which the framework creates, can reach the test's Device; it must be
     * set before a Host calls startService, or deliver would be called on null.
     */
    private static Device device;

    /** A screen whose started services get their intent at once, as on a device, before the ad closes. */
    public static class Host extends Activity {
        @Override
        public ComponentName startService(Intent intent) {
            ComponentName name = super.startService(intent);
            // Delivering here, instead of at the next run, is what lets the service already be
            // paused right after show returns.
            device.deliver();
            return name;
        }
    }

    @Test
    public void pausesThePlayingTrackWhileTheAdShowsAndResumesIt() {
        device = new Device();
        AudioService service = device.service(AudioService.class);
        // Index 1 picks the playlist's second track, which the check after the ad expects to be
        // titled Track Two.
        service.setPlaylist(AudioServiceTest.screenPlaylist(device.app));
        device.app.startService(new Intent(service.getPlayAction(), null, device.app, AudioService.class)
            .putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        device.run();
        assertTrue(service.isPlaying());

        Activity activity = Robolectric.buildActivity(Host.class).setup().get();
        AdMobInterstitial interstitial = new AdMobInterstitial("unit");
        assertTrue(interstitial.isAvailable(activity));
        // A one-element array lets the lambda set a flag, since captured locals must be
        // effectively final.
        final boolean[] completed = {false};
        assertTrue(interstitial.show(activity, () -> completed[0] = true));
        assertTrue(service.isPaused());
        assertFalse(completed[0]);

        // The ad's closing work and the resume reach the service only in this run, so completion
        // is expected only after it.
        device.run();
        assertTrue(service.isPlaying());
        assertEquals("Track Two", service.getCurrentItem().title);
        assertTrue(completed[0]);
    }
}
