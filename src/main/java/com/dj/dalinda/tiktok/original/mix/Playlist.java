package com.dj.dalinda.tiktok.original.mix;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks: the items in row order, a current index, and a play order that
 * shuffle() permutes without moving the rows. Built by {@link PlaylistExpander}, stored as JSON by
 * {@link PlaylistLoader}.
 */
class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user asked for it, or the current track came to its end. */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** How the expander treats entries of type playlist: fetched and replaced by their tracks. */
    enum ExpandMode { AUTOMATIC }

    String id;
    String name;
    /** The asset folder: the part of the id before its '/'. */
    String folder;
    String className;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    int sortOrder;
    boolean autoPlay;

    private final List<AudioItem> items;
    /** Row positions in play order. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        int slash = (id != null) ? id.indexOf('/') : -1;
        this.folder = (slash >= 0) ? id.substring(0, slash) : "";
        this.name = (name != null || id == null) ? name : id.substring(slash + 1);
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Logging is off. */
    static boolean isLoggingEnabled() {
        return false;
    }

    /** Whether an entry is a remote playlist that must be fetched to list its tracks. */
    static boolean isExpandableEntry(String file, String type) {
        return AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST && file != null
            && (file.startsWith("http://") || file.startsWith("https://"));
    }

    /** Whether the resource track list holds an entry that the playlist manager has to expand. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (isExpandableEntry(files[i], types[i])) {
                return true;
            }
        }
        return false;
    }

    synchronized int size() {
        return items.size();
    }

    synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    synchronized String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current row; an index out of range leaves no current row. */
    synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The current row's step in the play order, or -1. */
    private int currentStep() {
        for (int step = 0; step < order.length; step++) {
            if (sequence(step) == currentIndex) {
                return step;
            }
        }
        return -1;
    }

    private int sequence(int step) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[step] : step;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps to the last unless
     * repeat is off. Returns whether it moved.
     */
    synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int step = currentStep() - 1;
        if (step < 0) {
            if (currentIndex != -1 && repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = (currentIndex == -1) ? 0 : order.length - 1;
        }
        currentIndex = sequence(step);
        return true;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK keeps the track; past the
     * last track the list wraps to the first unless repeat is off. Returns whether there is a track
     * to play.
     */
    synchronized boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int step = currentStep() + 1;
        if (step >= order.length) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        currentIndex = sequence(step);
        return true;
    }

    /** Same playlist: the same id. */
    boolean isSameList(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    boolean isIdentical(Object other) {
        return this == other;
    }

    /** Whether both lists play the same tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && playOrderUris().equals(other.playOrderUris()));
    }

    private synchronized List<String> playOrderUris() {
        List<String> uris = new ArrayList<String>();
        for (int step = 0; step < order.length; step++) {
            uris.add(items.get(sequence(step)).uri);
        }
        return uris;
    }

    /** Draws a new play order, the current track first; the rows keep their positions. */
    synchronized void shuffle() {
        List<Integer> steps = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                steps.add(i);
            }
        }
        Collections.shuffle(steps);
        if (isValidIndex(currentIndex)) {
            steps.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = steps.get(i);
        }
    }

    /** Builds a playlist from the four parallel track arrays, expanding remote playlists. */
    static class PlaylistExpander {
        String id;
        String name;
        String className;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int sortOrder;
        boolean autoPlay;

        private enum Stage { IDLE, STARTED, RUNNING, DONE, FAILED }

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile Stage stage = Stage.IDLE;
        private volatile boolean cancelled;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the resource arrays as they are; for the main thread. */
        PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, fetching each remote playlist entry and adding its tracks
         * in its place. Blocks; stops early when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            stage = Stage.STARTED;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (isExpandableEntry(files[i], types[i])) {
                        stage = Stage.RUNNING;
                        fetch(files[i], titles[i], descriptions[i]);
                        stage = Stage.STARTED;
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.TrackType.parse(types[i])));
                    }
                }
                stage = Stage.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                stage = Stage.FAILED;
            }
            return this;
        }

        /**
         * Reads a .pls or .m3u playlist and adds its entries; an entry whose length is -1 is a
         * live stream, any other a file.
         */
        private void fetch(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                List<String> lines = new ArrayList<String>();
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    lines.add(line.trim());
                }
                boolean pls = !lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0));
                String entryTitle = null;
                boolean live = false;
                for (int i = 0; i < lines.size(); i++) {
                    String entry = lines.get(i);
                    if (pls) {
                        int equals = entry.indexOf('=');
                        if (!entry.regionMatches(true, 0, "File", 0, 4) || equals < 0) {
                            continue;
                        }
                        String number = entry.substring(4, equals);
                        entryTitle = plsValue(lines, "Title" + number);
                        live = "-1".equals(plsValue(lines, "Length" + number));
                        entry = entry.substring(equals + 1);
                    } else if (entry.startsWith("#EXTINF:")) {
                        int comma = entry.indexOf(',');
                        live = entry.substring(8, (comma < 0) ? entry.length() : comma).trim().equals("-1");
                        entryTitle = (comma < 0) ? null : entry.substring(comma + 1).trim();
                        continue;
                    } else if (entry.isEmpty() || entry.startsWith("#")) {
                        continue;
                    }
                    items.add(new AudioItem(new URL(new URL(url), entry).toString(),
                        TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                        live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                    entryTitle = null;
                    live = false;
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String plsValue(List<String> lines, String key) {
            for (String line : lines) {
                if (line.regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
                    return line.substring(key.length() + 1).trim();
                }
            }
            return null;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        Playlist build() {
            if (cancelled || stage == Stage.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sortOrder = sortOrder;
            playlist.autoPlay = autoPlay;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** Expanding the local entries. */
        boolean isStarted() {
            return stage == Stage.STARTED;
        }

        /** Fetching a remote playlist. */
        boolean isRunning() {
            return stage == Stage.RUNNING;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's private storage. */
    static class PlaylistLoader {

        enum StorageState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        volatile StorageState state = StorageState.IDLE;
        /** When the opened file was last written, in epoch milliseconds. */
        long lastModified;

        private final Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, bad JSON marks it failed and throws IOException. */
        void open(Context context, String filename) throws IOException {
            state = StorageState.READING;
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (IOException e) {
                finish(StorageState.FAILED);
                throw e;
            }
            try {
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (state == StorageState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                finish(StorageState.DONE);
            } catch (JSONException e) {
                finish(StorageState.FAILED);
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        private void finish(StorageState end) {
            if (state != StorageState.CANCELLED) {
                state = end;
            }
        }

        Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.parse(o.optString("type", null)));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.className = json.optString("className", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.sortOrder = json.optInt("sortOrder");
                loaded.autoPlay = json.optBoolean("autoPlay");
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist to a temporary file and renames it over the file. */
        void write(Context context, String filename) throws IOException {
            state = StorageState.WRITING;
            String text;
            try {
                JSONObject out = new JSONObject();
                JSONArray array = new JSONArray();
                JSONArray order = new JSONArray();
                synchronized (playlist) {
                    for (AudioItem item : playlist.items) {
                        array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.trackType.name()));
                    }
                    for (int step : playlist.order) {
                        order.put(step);
                    }
                    out.put("currentIndex", playlist.currentIndex);
                }
                text = out.put("id", playlist.id).put("name", playlist.name).put("className", playlist.className)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("sortOrder", playlist.sortOrder).put("autoPlay", playlist.autoPlay)
                    .put("items", array).put("order", order).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            File file = context.getFileStreamPath(filename);
            File temp = context.getFileStreamPath(filename + ".tmp");
            FileOutputStream stream = new FileOutputStream(temp);
            try {
                stream.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                stream.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
            finish(StorageState.DONE);
        }

        boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        boolean isReading() {
            return state == StorageState.READING;
        }

        boolean isWriting() {
            return state == StorageState.WRITING;
        }
    }
}
