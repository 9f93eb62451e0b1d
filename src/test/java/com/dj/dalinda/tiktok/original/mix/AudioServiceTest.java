/*
 * Robolectric tests that drive AudioService through start intents. send() starts the service with
 * an action and an optional track index, then calls device.run. A receiver set up by listen()
 * records the state, position, text, track and error broadcasts. states() pulls the state names
 * out of that list and clears it. playFor advances the main looper's clock so simulated playback
 * reaches a track's end.
 */
package com.dj.dalinda.tiktok.original.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven by the intents the screens and the interstitial helper send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Device device = new Device();
    /**
     * Field initializers run in order, so this receiver is registered before the service field
     * below is created.
     */
    private final List<Intent> heard = listen(device.app, AudioService.BROADCAST_STATE_CHANGED,
        AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
        AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
    private final AudioService service = device.service(AudioService.class);

    /** Records the broadcasts a screen registers for. */
    static List<Intent> listen(Context context, String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** The screen's playlist, built from its arrays as Audio299632 does. */
    static Playlist screenPlaylist(Context context) {
        // Reads four parallel arrays of files, titles, descriptions and types into a Playlist,
        // keyed by the given id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio299632/playlist_782428_697570_299632";
        return expander.withResources(context, R.array.Audio299632_track_files, R.array.Audio299632_track_titles,
            R.array.Audio299632_track_descriptions, R.array.Audio299632_track_types).build();
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, device.app, AudioService.class);
        // A null index leaves the extra out entirely, as the pause, stop, next and previous
        // requests here do.
        if (trackIndex != null) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        device.app.startService(intent);
        device.run();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : heard) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        // Clearing here makes each call return only the states broadcast since the previous call.
        heard.clear();
        return states;
    }

    private static void playFor(int millis) {
        // Advancing by Device.TRACK_MILLIS carries simulated playback to the end of one track.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsPausesResumesStopsAndSteps() {
        Playlist playlist = screenPlaylist(device.app);
        service.setPlaylist(playlist);
        // Set before play, so playback is expected to start at 1000 ms; the same position comes
        // back after pause and resume.
        service.resumePosition = 1000;
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Track One", service.getTrackTitle());
        assertEquals(1000, service.getPosition());
        assertEquals(Device.TRACK_MILLIS, service.getDuration());
        assertFalse(service.isStreaming());

        send(service.getPauseAction(), null);
        assertEquals(List.of("Paused"), states());
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(List.of("Playing"), states());
        assertEquals(1000, service.getPosition());

        send(service.getStopAction(), null);
        assertEquals(List.of("Stopped"), states());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        send(service.getNextAction(), null);
        assertEquals("Track Two", service.getCurrentItem().title);
        assertEquals(List.of("Preparing", "Playing"), states());
        send(service.getPrevAction(), null);
        assertEquals("Track One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void advancesAtTrackEndByRepeatMode() {
        Playlist playlist = screenPlaylist(device.app);
        service.setPlaylist(playlist);
        // ONE_TRACK replays index 1 when it ends, which produces the second Preparing and Playing
        // pair.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playFor(Device.TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(Device.TRACK_MILLIS);
        // ALL_TRACKS wraps from index 1 back to 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(Device.TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentIndex());
        states();
        playFor(Device.TRACK_MILLIS);
        // With repeat OFF, the end of index 1 stops playback and broadcasts only Stopped.
        assertEquals(List.of("Stopped"), states());
    }

    @Test
    public void playsRemoteFilesAndLiveStreamsAndReportsFailures() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with 1024 zero bytes in a chunked body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The four arrays are titles, descriptions and types per track. The second track's
            // type STREAM marks a live stream, whose duration is expected to be -1.
            Playlist playlist = new Playlist.PlaylistExpander("Audio299632/remote", null)
                .expand(new String[] {base + "/song.mp3", base + "/live", base + "/gone.mp3"},
                    new String[] {"Song", "Live", "Gone"}, new String[] {"", "", ""},
                    new String[] {"file", "STREAM", "file"}).build();
            // Makes the shadow player throw IOException for gone.mp3. The error broadcast is
            // expected to name that track's title and to leave the service stopped.
            ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/gone.mp3"), new IOException("404"));
            service.setPlaylist(playlist);

            send(service.getPlayAction(), 0);
            assertTrue(service.isPlaying());
            assertTrue(service.isStreaming());
            assertEquals(Device.TRACK_MILLIS, service.getDuration());
            send(service.getPlayAction(), 1);
            assertTrue(service.isPlaying());
            assertEquals(-1, service.getDuration());

            heard.clear();
            send(service.getPlayAction(), 2);
            Intent error = heard.get(heard.size() - 1);
            assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
            assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("Gone"));
            assertTrue(service.isStopped());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackIndexOutsideTheListPlaysTheFirstTrack() {
        // No playlist has been set yet, so the first broadcast heard is an error.
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.BROADCAST_ERROR, heard.get(0).getAction());
        Playlist playlist = screenPlaylist(device.app);
        service.setPlaylist(playlist);
        playlist.setCurrentIndex(1);
        // Index -1 is outside the list and falls back to track 0, even though the playlist's
        // current index was 1.
        send(service.getPlayAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Track One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
