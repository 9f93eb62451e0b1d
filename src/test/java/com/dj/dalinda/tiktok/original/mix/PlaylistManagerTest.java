/*
 * Drives the six per-screen playlist manager services with the same action intents their screens
 * send, and reads the broadcasts they answer with; a last test calls PlaylistExpander directly
 * against a local HTTP server. Each Manager pairs a service class with the static setter and
 * getter through which a screen hands over its current playlist. send registers listeners for all
 * five answer broadcasts, starts the intent and runs the Device until its work settles, so each
 * answer is in the returned list. Action, broadcast and preference names come from a per-screen
 * prefix built from the class name, while extra keys share one fixed prefix.
 */
package com.dj.dalinda.tiktok.original.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The six playlist managers through the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this single prefix for every manager, unlike actions and broadcasts, which
     * use the per-screen prefix.
     */
    private static final String EXTRA = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.";
    /**
     * A fresh Device per test instance, so service controllers and start ids are not shared
     * between tests.
     */
    private final Device device = new Device();

    /** A screen's manager and its static hand-over of the current playlist. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String screen;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends Service> type, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            // Audio299625_PlaylistManager gives Audio299625, which then names the resource arrays
            // and the prefix, and is expected as the loaded playlist's folder.
            this.screen = type.getSimpleName().replace("_PlaylistManager", "");
            this.set = set;
            this.get = get;
        }

        String prefix() {
            // Ends with a dot, so appending action., broadcast. or a broadcast name needs no
            // separator; for Audio299625 the LOAD action is
            // com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.action.LOAD.
            return "com.dj.dalinda.tiktok.original.mix." + screen + ".PlaylistManager.";
        }
    }

    /**
     * Audio299625's manager is the one whose accessors are named setPlaylist and getPlaylist;
     * method references adapt every pair to the same Consumer and Supplier.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio299622_PlaylistManager.class, Audio299622_PlaylistManager::setCurrentPlaylist,
            Audio299622_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio299625_PlaylistManager.class, Audio299625_PlaylistManager::setPlaylist,
            Audio299625_PlaylistManager::getPlaylist),
        new Manager(Audio299626_PlaylistManager.class, Audio299626_PlaylistManager::setCurrentPlaylist,
            Audio299626_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio299630_PlaylistManager.class, Audio299630_PlaylistManager::setCurrentPlaylist,
            Audio299630_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio299632_PlaylistManager.class, Audio299632_PlaylistManager::setCurrentPlaylist,
            Audio299632_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio302221_PlaylistManager.class, Audio302221_PlaylistManager::setCurrentPlaylist,
            Audio302221_PlaylistManager::getCurrentPlaylist),
    };

    /**
     * Looks up an array such as Audio299625_track_files; getIdentifier returns 0 when no such
     * resource exists, and that 0 would be passed on as the resource id.
     */
    private int array(Manager manager, String kind) {
        return device.app.getResources().getIdentifier(manager.screen + "_track_" + kind, "array",
            device.app.getPackageName());
    }

    /** Starts an action as the screen does and returns the broadcasts of the manager's answer. */
    private List<Intent> send(Manager manager, String action, Intent extras) {
        // Listeners are registered before the intent is started so no answer is missed; the list
        // is read only after run has drained the service.
        List<Intent> heard = AudioServiceTest.listen(device.app, manager.prefix() + "broadcast.PLAYLIST_LOADED",
            manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED", manager.prefix() + "broadcast.PLAYLIST_SAVED",
            manager.prefix() + "broadcast.PLAYLIST_EXPANDED", manager.prefix() + "broadcast.ERROR");
        // new Intent(extras) copies the caller's extras; setClass makes the intent explicit, which
        // Device.deliver needs to find the service class from the component.
        Intent intent = new Intent(extras).setAction(manager.prefix() + "action." + action)
            .setClass(device.app, manager.type);
        device.app.startService(intent);
        device.run();
        return heard;
    }

    private static void assertAnswer(List<Intent> heard, String broadcast, String status) {
        // Only the last broadcast is checked, so earlier answers in the same list do not affect
        // the result.
        assertTrue(heard.get(heard.size() - 1).getAction().endsWith(broadcast));
        assertEquals(status, heard.get(heard.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    /** Hands the manager an empty template, as the screens' expandPlaylist does, and sends EXPAND. */
    private List<Intent> expand(Manager manager, String filename) {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(device.app);
        // substring(5) drops the leading Audio, so Audio299625 gives the id
        // Audio299625/playlist_782428_697570_299625.
        template.id = manager.screen + "/playlist_782428_697570_" + manager.screen.substring(5);
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        template.className = manager.screen;
        // The template goes through the static setter before the intent is sent, in the order the
        // screens use.
        manager.set.accept(template.build());
        Intent extras = new Intent().putExtra(EXTRA + "FILES_RES_ID", array(manager, "files"))
            .putExtra(EXTRA + "TITLES_RES_ID", array(manager, "titles"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(manager, "descriptions"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(manager, "types"))
            .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return send(manager, "EXPAND", extras);
    }

    @Test
    public void expandsSavesLoadsFreshAndAnswersMissingStaleOrCorruptFiles() throws IOException {
        // Each manager runs the whole sequence in turn: missing file, expand and save, fresh load,
        // stale load, corrupt load.
        for (Manager manager : MANAGERS) {
            String filename = manager.screen + "_playlist.json";
            // 86400000 ms is one day; the file is later backdated two days to pass this limit.
            Intent load = new Intent().putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            // No file has been saved yet, so the first load answers NOT_FOUND.
            assertAnswer(send(manager, "LOAD", load), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

            // With SAVE_AFTER_EXPANDING set, the expansion answers first with PLAYLIST_EXPANDED,
            // carrying the playlist id, and then with PLAYLIST_SAVED.
            List<Intent> heard = expand(manager, filename);
            assertTrue(heard.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
            assertEquals(manager.get.get().id, heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(heard.get(1).getAction().endsWith("PLAYLIST_SAVED"));
            String[] files = device.app.getResources().getStringArray(array(manager, "files"));
            // One playlist item is expected per entry in the files array, since these local
            // entries expand to one track each.
            assertEquals(files.length, manager.get.get().size());

            // Clearing the static playlist means the next LOAD can only get its playlist from the
            // saved file.
            manager.set.accept(null);
            assertTrue(send(manager, "LOAD", load).get(0).getAction().endsWith("PLAYLIST_LOADED"));
            Playlist loaded = manager.get.get();
            assertEquals(manager.screen, loaded.folder);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(files[files.length - 1], loaded.getTrackUri(files.length - 1));
            // The status preferences are named by the prefix without its trailing dot, which the
            // regex strips.
            SharedPreferences status = device.app.getSharedPreferences(manager.prefix().replaceAll("\\.$", ""), 0);
            assertEquals("FRESH", status.getString("STATUS", null));

            File file = device.app.getFileStreamPath(filename);
            // Setting the modification time two days back makes the file older than the one-day
            // MAX_AGE, so the load answers STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            assertAnswer(send(manager, "LOAD", load), "PLAYLIST_NOT_LOADED", "STALE");

            // An unclosed JSON array fails to parse, giving ERROR_LOADING both in the broadcast
            // and in the stored status.
            Files.write(file.toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
            assertAnswer(send(manager, "LOAD", load), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
            assertEquals("ERROR_LOADING", status.getString("STATUS", null));
        }
    }

    @Test
    public void cancelStopsAQueuedExpansion() {
        // Index 4 is Audio299632's manager.
        Manager manager = MANAGERS[4];
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(device.app);
        // An empty template: the EXPAND intent below carries no resource extras.
        manager.set.accept(template.build());
        // EXPAND is started without a run, so it is still queued when send starts CANCEL and runs
        // the device; the one answer expected is an ERROR broadcast with CANCELLED_EXPANDING.
        device.app.startService(new Intent(manager.prefix() + "action.EXPAND", null, device.app, manager.type));
        List<Intent> heard = send(manager, "CANCEL", new Intent());
        assertEquals(1, heard.size());
        assertAnswer(heard, "ERROR", "CANCELLED_EXPANDING");
    }

    @Test
    public void expandsRemotePlaylistEntriesIntoTheirTracks() throws IOException {
        // Array holder so the server handler can reach the expander created later and cancel it
        // from inside its own request.
        final Playlist.PlaylistExpander[] cancelling = new Playlist.PlaylistExpander[1];
        // Port 0 lets the system choose a free port, which every URL reads back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // .pls paths get a one-entry PLS for a radio stream with Length1=-1; other paths get
            // an M3U holding a relative entry and an absolute one, so music/a.mp3 has to be
            // resolved against the list's URL.
            String body = path.endsWith(".pls")
                ? "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/radio\nTitle1=Radio One\nLength1=-1\n"
                : "#EXTM3U\n#EXTINF:215,Song A\nmusic/a.mp3\n\n" + base + "/b.mp3\n";
            if (path.startsWith("/cancel")) {
                // Cancelling happens while the expander is waiting on this very request, before
                // the body is sent.
                cancelling[0].cancel();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Paths under /missing answer 404 with a valid body, so the failure can come only from
            // the status code.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] titles = {"Local", "List", "Station"};
            String[] descriptions = {"one", "two", "three"};
            String[] types = {"asset", "playlist", "PLAYLIST"};
            // Three sources become four items: the asset stays one, the M3U gives two (rows 1 and
            // 2), and the PLS gives one (row 3).
            Playlist playlist = new Playlist.PlaylistExpander("Audio299632/remote", null)
                .expand(new String[] {"track1.wav", base + "/list.m3u", base + "/list.pls"}, titles, descriptions, types)
                .build();
            assertEquals(4, playlist.size());
            assertEquals(base + "/music/a.mp3", playlist.getTrackUri(1));
            assertEquals("Song A", playlist.getItem(1).title);
            // The absolute M3U entry has no #EXTINF line and takes its source row's title, List,
            // and it is not a live stream.
            assertEquals("List", playlist.getItem(2).title);
            assertFalse(playlist.getItem(2).trackType.isLiveStream());
            // The PLS entry keeps its own title but takes its source row's description, three, and
            // is expected to be live.
            assertEquals("Radio One", playlist.getItem(3).title);
            assertTrue(playlist.getItem(3).trackType.isLiveStream());
            assertEquals("three", playlist.getItem(3).description);

            // A 404 on a playlist source makes build return null rather than a partial playlist.
            assertNull(new Playlist.PlaylistExpander("Audio299632/remote", null)
                .expand(new String[] {base + "/missing.m3u"}, titles, descriptions, new String[] {"playlist"}).build());
            cancelling[0] = new Playlist.PlaylistExpander("Audio299632/remote", null);
            // After cancelling during the first fetch, build returns null and the expander reports
            // itself cancelled.
            assertNull(cancelling[0].expand(new String[] {base + "/cancel.m3u", base + "/list.pls"},
                titles, descriptions, new String[] {"playlist", "playlist"}).build());
            assertTrue(cancelling[0].isCancelled());
        } finally {
            // stop(0) closes the server at once, whether or not an assertion failed.
            server.stop(0);
        }
    }
}
