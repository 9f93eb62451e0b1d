/*
 * Exercises the background loaders behind the track info dialog. HtmlLoadTask reads a stream's
 * status page, and AssetInfoTask and RemoteInfoTask read tags from a bundled or remote track. Each
 * test serves pages from loopback HttpServers or registers metadata with
 * ShadowMediaMetadataRetriever, executes the tasks, lets the Device run them, and then checks the
 * callbacks recorded in calls in the order they fired. Servers are collected so @After can stop
 * every one.
 */
package com.dj.dalinda.tiktok.original.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track info loaders behind the screens' "track info" dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final Device device = new Device();
    /**
     * Callback results in order: DownloadResult or TrackInfo objects, null for failed tag reads,
     * and "url code" strings for HTML errors.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * User-Agent header of each request, so a test can check what the loader sends.
     */
    private final List<String> userAgents = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    /** Serves the page as text/html at the path on loopback (404 elsewhere); returns its base URL. */
    private String serve(String path, String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servers.add(server);
        server.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Only the given path answers 200 with the page; -1 makes every other path a 404 with
            // no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private final HtmlLoadTask.DownloadListener downloadListener = new HtmlLoadTask.DownloadListener() {
        @Override
        public void onDownloaded(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String streamUrl, int error) {
            calls.add(streamUrl + " " + error);
        }
    };

    @Test
    public void htmlLoadTaskReadsTheStreamStatusPage() throws Exception {
        String base = serve("/7.html", "<html><body>12,1,40,100,30,128,Artist - Song, Part 1, Live</body></html>");
        // The task is given a stream URL ending in /;stream.mp3, yet the server only answers
        // /7.html, so the task must derive the status page URL from the stream URL's base.
        new HtmlLoadTask(downloadListener).execute(base + "/;stream.mp3");
        device.run();

        assertEquals(1, calls.size());
        DownloadResult result = (DownloadResult) calls.get(0);
        // The body's first six comma fields map in order to current listeners 12, status 1, peak
        // 40, max 100, unique 30 and bitrate 128.
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(30, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // Everything after the sixth comma is the song, with its own commas kept.
        assertEquals("Artist - Song, Part 1, Live", result.getCurrentSong());
        assertEquals("Mozilla/5.0", userAgents.get(0));
    }

    @Test
    public void htmlLoadTaskErrorsHandBackTheStreamUrlAndStillEndTheWait() throws Exception {
        // One server answers /7.html with a page lacking the numeric fields; the other has no
        // /7.html at all and returns 404.
        String busy = serve("/7.html", "<html><body>Server is busy</body></html>") + "/stream";
        String noPage = serve("/index.html", "<html><body>Radio</body></html>") + "/stream";
        new HtmlLoadTask(downloadListener).execute(busy);
        new HtmlLoadTask(downloadListener).execute(noPage);
        device.run();

        // Each failure makes two calls, onError with the stream URL and a code and then
        // onDownloaded with the shared empty result, so a waiting dialog still finishes.
        assertEquals(4, calls.size());
        // The busy page gives -3 and the 404 gives -1, and the pairs arrive in the order the tasks
        // were executed.
        assertEquals(busy + " -3", calls.get(0));
        assertSame(DownloadResult.empty(), calls.get(1));
        assertEquals(noPage + " -1", calls.get(2));
        assertSame(DownloadResult.empty(), calls.get(3));
        // The empty result's song is an empty string, not null.
        assertEquals("", DownloadResult.empty().getCurrentSong());
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfABundledTrackOrGivesNull() throws Exception {
        AssetFileDescriptor tagged = device.app.getAssets().openFd("Audio299625/track1.wav");
        // The shadow matches metadata by data source, so the key is built from the same
        // descriptor, offset and length that the task reads.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mix");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        AssetFileDescriptor broken = device.app.getAssets().openFd("Audio299625/track2.wav");
        // With this exception registered, reading track2 fails, and the task must pass null to its
        // callback instead of throwing.
        ShadowMediaMetadataRetriever.addException(
            DataSource.toDataSource(broken.getFileDescriptor(), broken.getStartOffset(), broken.getLength()),
            new IllegalArgumentException("unreadable"));

        new AssetInfoTask(calls::add).execute(tagged);
        new AssetInfoTask(calls::add).execute(broken);
        device.run();

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Some Artist", info.artist);
        assertEquals("Mix", info.album);
        assertEquals("2019", info.year);
        assertNull(calls.get(1));
        assertEquals(2, calls.size());
    }

    @Test
    public void remoteInfoTaskReadsTheTagsOfARemoteFileOrGivesNull() throws Exception {
        String base = serve("/song.mp3", "ID3");
        DataSource source = DataSource.toDataSource(base + "/song.mp3");
        // Remote tags take the artist from the album artist key and the year from the date key.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20180704T000000.000Z");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/gone.mp3"),
            new IllegalArgumentException("404"));

        new RemoteInfoTask(calls::add).execute(base + "/song.mp3");
        new RemoteInfoTask(calls::add).execute(base + "/gone.mp3");
        device.run();

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Some Artist", info.artist);
        assertEquals("Live", info.album);
        // The year is the first four characters of the date "20180704T000000.000Z", giving "2018".
        assertEquals("2018", info.year);
        assertNull(calls.get(1));
        assertEquals(2, calls.size());
    }
}
