/*
 * Robolectric tests that start AudioCacheService with intents and then call device.run or
 * device.deliver before checking results. A local HttpServer on a free port serves audio bytes, an
 * HTML page, or a slow two-part body that pauses between halves. A receiver records every
 * AudioCache broadcast, and last() picks the newest one of a given kind. Each test binds the
 * service to read its state. The final test checks AudioCacheMap's listener on its own.
 */
package com.dj.dalinda.tiktok.original.mix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService through its intents and binder, with FileDownloader, CacheDeleteTask and the index. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action, extra and broadcast name used here.
     */
    private static final String P = "com.dj.dalinda.tiktok.original.mix.";
    /**
     * 20000 zero bytes served as the file body, so a stored file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Device device = new Device();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * midway opens once the slow handler has sent its first half, and resume lets the handler send
     * the second. Together they hold a download in the middle while the test acts.
     */
    private final CountDownLatch midway = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!"audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
                exchange.sendResponseHeaders(406, -1);
                exchange.close();
                return;
            }
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // For the slow path, length 0 makes HttpServer send a chunked body of unknown length.
            // The HTML length 13 is the byte count of "<html></html>".
            exchange.sendResponseHeaders(200, slow ? 0 : html ? 13 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (html) {
                    out.write("<html></html>".getBytes());
                } else if (slow) {
                    out.write(AUDIO);
                    out.flush();
                    midway.countDown();
                    // Waits at most 10 seconds, so a test that never resumes cannot block the
                    // server thread for long.
                    resume.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on resume before the server is stopped.
        resume.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The running service, as a screen's binding hands it over. */
    private AudioCacheService bind() {
        return device.service(AudioCacheService.class);
    }

    private void send(String action, String extra, String value) {
        // Every send also sets AUTOPLAY to true, which the DOWNLOADED broadcast is expected to
        // echo back.
        device.app.startService(new Intent(P + "AudioCache.action." + action, null, device.app, AudioCacheService.class)
            .putExtra(P + "extra." + extra, value).putExtra(P + "extra.AUTOPLAY", true));
        device.run();
    }

    private Intent last(String event) {
        // Scans from the end so a repeated event returns its latest broadcast; returns null if the
        // event never arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + event)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadStoresTheFileAndThenAnswersAlreadyInCache() throws IOException {
        AudioCacheService cache = bind();
        String uri = url("/music/song.mp3");
        send("DOWNLOAD", "FROM_URI", uri);

        Intent done = last("DOWNLOADED");
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        // DOWNLOADED right after the download; the repeated request below moves the state to READY
        // and answers with the same path.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));

        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        AudioCacheService cache = bind();
        // The .html path makes the server answer with text/html. The service must report ERROR and
        // leave neither the file nor its ".part" companion.
        String uri = url("/login.html");
        send("DOWNLOAD", "FROM_URI", uri);

        assertNotNull(last("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void cancelDuringADownloadOrInTheQueueLeavesNoFile() throws InterruptedException {
        AudioCacheService cache = bind();
        String uri = url("/slow/long.mp3");
        device.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, device.app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", uri));
        // Only deliver is called here, not run, so the download is still in progress when the test
        // looks at it. The wait on midway confirms that half the body has been sent.
        device.deliver();
        assertTrue(midway.await(10, TimeUnit.SECONDS));
        // Runs the work posted to the main looper so the service's state updates become visible.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(uri));
        // A second download waits in the queue behind the first
        String queued = url("/queued.mp3");
        device.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, device.app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", queued));
        device.deliver();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(queued));

        // Both downloads are cancelled before the server is released. The running one is then
        // allowed to finish reading and must still end as cancelled.
        cache.cancelDownload(queued);
        cache.cancelDownload(uri);
        device.deliver();
        resume.countDown();
        device.run();

        // Both the running and the queued download must end CANCELLED, with no final file and no
        // ".part" file.
        for (String cancelled : new String[] {uri, queued}) {
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(cancelled));
            assertFalse(cache.isCached(cancelled));
            assertFalse(new File(cache.getFilePath(cancelled)).exists());
            assertFalse(new File(cache.getFilePath(cancelled) + ".part").exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndTheDownloadedMark() {
        AudioCacheService cache = bind();
        String uri = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", uri);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Deleting clears the downloaded mark and returns the state to READY, not NONE.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void saveCacheThenLoadCacheGivesBackTheItems() {
        AudioCacheService cache = bind();
        // The entries are built through the service's own setters before being saved under a file
        // name.
        cache.setFilePath("http://host/a.mp3", "/sdcard/a.mp3");
        cache.setDownloaded("http://host/a.mp3", true);
        cache.updateItem("http://host/a.mp3", 42, CacheItem.CacheState.PAUSED);
        cache.setStatus("http://host/b.mp3", CacheItem.CacheState.QUEUED);
        send("SAVE_CACHE", "FILENAME", "Audio299625_cache.dat");
        assertEquals("Audio299625_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // a missing file loads as an empty index
        send("LOAD_CACHE", "FILENAME", "missing_cache.dat");
        assertEquals("missing_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        // Loading the missing file leaves a.mp3 absent, so a load replaces the index instead of
        // merging into it.
        assertFalse(cache.containsItem("http://host/a.mp3"));

        send("LOAD_CACHE", "FILENAME", "Audio299625_cache.dat");
        assertEquals("Audio299625_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = cache.getItem("http://host/a.mp3");
        assertEquals("/sdcard/a.mp3", item.filePath);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus("http://host/b.mp3"));
        // b has a status but no downloaded flag, so it does not count as cached.
        assertFalse(cache.isCached("http://host/b.mp3"));
    }

    @Test
    public void settersAddEntriesAndTellTheListenerOnlyOfStateChanges() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((uri, status) -> heard.add(uri + " " + status));
        map.setFilePath("a", "/sdcard/a.mp3");
        map.setDownloaded("b", true);
        map.setProgress("c", 5);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.updateItem("a", 7, CacheItem.CacheState.QUEUED);
        map.updateItem("d", 0, CacheItem.CacheState.DOWNLOADING);
        map.setStatus("c", CacheItem.CacheState.NONE);

        // Only two calls are heard: the first QUEUED on "a" and the DOWNLOADING that creates "d".
        // The expected list shows that setFilePath, setDownloaded and setProgress are not
        // reported, a repeated state is silent, an updateItem that only changes progress is
        // silent, and setting "c" to NONE is silent.
        assertEquals(Arrays.asList("a QUEUED", "d DOWNLOADING"), heard);
    }
}
