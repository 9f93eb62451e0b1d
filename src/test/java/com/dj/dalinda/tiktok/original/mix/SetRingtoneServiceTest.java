/*
 * Drives SetRingtoneService under Robolectric the way the app's screens start it. Each test starts
 * the service with an AudioItem, a folder and a RingtoneManager type, lets the Device run it, and
 * then checks the RINGTONE_SET or ERROR broadcasts caught by the receiver registered before each
 * test. Results are read back through RingtoneManager's actual default URI and the media store row
 * behind it, which covers the copied file's path, name, type flags and bytes. Remote tracks come
 * from a loopback HttpServer, which the @After method stops.
 */
package com.dj.dalinda.tiktok.original.mix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** "set as ringtone / notification / alarm" through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; the receiver strips it, so recorded
     * broadcasts read "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.dj.dalinda.tiktok.original.mix.SetRingtoneService.";

    private final Device device = new Device();
    /**
     * Action suffixes in arrival order. Tests index this list by how many setAs calls have run, so
     * the fourth call's result is at index 3.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void registerLikeTheScreens() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // Only the remote test creates a server; stop(0) ends it without waiting for open
        // exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the service as the screens' context menu does and lets the device run it. */
    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(device.app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        device.app.startService(intent);
        // The assertions that follow read broadcasts and the media store straight away, so they
        // depend on run() having let the started service finish.
        device.run();
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the asset or content stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The media store row of the default sound of the type, as the ringtone picker reads it. */
    private ContentValues defaultSound(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        ContentValues row = new ContentValues();
        try (Cursor cursor = device.app.getContentResolver().query(sound, null, null, null, null)) {
            // Fails the test if the default URI points at no row.
            assertTrue(cursor.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(cursor, row);
        }
        return row;
    }

    private byte[] defaultSoundBytes(int type) throws Exception {
        return read(device.app.getContentResolver().openInputStream(
            RingtoneManager.getActualDefaultRingtoneUri(device.app, type)));
    }

    @Test
    public void setsEachDefaultSoundFromAnAssetTrack() throws Exception {
        byte[] asset = read(device.app.getAssets().open("Audio299625/track1.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
        AudioItem item = new AudioItem("track1.wav", "Track One", "First", AudioItem.TrackType.ASSET);
        // Type i expects directory dirs[i] and flag flags[i]. With i = 1 (notification), the row
        // must sit in Notifications/ with only IS_NOTIFICATION set to "1".
        for (int i = 0; i < 3; i++) {
            setAs(item, "Audio299625", types[i]);

            assertEquals("RINGTONE_SET", broadcasts.get(i));
            ContentValues row = defaultSound(types[i]);
            assertEquals(dirs[i] + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // The display name is the item's title plus the file name's extension, "Track One" +
            // ".wav", not the asset's file name.
            assertEquals("Track One.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Track One", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < 3; j++) {
                assertEquals(flags[j], i == j ? "1" : "0", row.getAsString(flags[j]));
            }
            assertArrayEquals(asset, defaultSoundBytes(types[i]));
        }

        // Setting the same track as ringtone a second time must not add a row: exactly one
        // Ringtones/ copy is expected.
        setAs(item, "Audio299625", RingtoneManager.TYPE_RINGTONE);
        assertEquals("RINGTONE_SET", broadcasts.get(3));
        try (Cursor copies = device.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] {"Ringtones/"}, null)) {
            assertEquals(1, copies.getCount());
        }
    }

    @Test
    public void remoteTracksAreFetchedAndMissingFilesBroadcastError() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "RIFF-remote".getBytes();
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            // A length of -1 sends headers with no body, so any path other than /song.mp3 gets a
            // bodyless 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        int alarm = RingtoneManager.TYPE_ALARM;

        // A FILE item carries the full URL and a null folder, and the saved bytes must be exactly
        // the server's body.
        setAs(new AudioItem(base + "/song.mp3", "Song", "", AudioItem.TrackType.FILE), null, alarm);
        assertEquals("RINGTONE_SET", broadcasts.get(0));
        assertEquals("Song.mp3", defaultSound(alarm).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("RIFF-remote", new String(defaultSoundBytes(alarm)));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, alarm);

        // A 404 download and an asset that does not exist each give ERROR, and neither may move
        // the alarm default away from the sound set first.
        setAs(new AudioItem(base + "/gone.mp3", "Gone", "", AudioItem.TrackType.FILE), null, alarm);
        setAs(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), "Audio299625", alarm);
        assertEquals("ERROR", broadcasts.get(1));
        assertEquals("ERROR", broadcasts.get(2));
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(device.app, alarm));
    }
}
