/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by intent action, and reports each outcome through broadcast intents. A LOAD reads a named
 * playlist file, rejects it as stale when it is older than a maximum age, and on success stores it
 * as the shared current playlist. EXPAND builds a new playlist from that current playlist plus
 * four string-array resources and may then save it, while SAVE writes the current playlist to a
 * file. Each step's status is kept both in a field and in private shared preferences, so other
 * components can poll it through the static queries without binding to the service. A CANCEL
 * action is handled on the main thread before it is queued, so it can flag a loader or expander
 * while the worker is busy; EXPAND and SAVE need a current playlist, so a LOAD or
 * setCurrentPlaylist must come first.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio299632_PlaylistManager extends IntentService {

    /**
     * The name passed to the superclass is used by IntentService to name the worker thread that
     * runs onHandleIntent.
     */
    public Audio299632_PlaylistManager() {
        super(Audio299632_PlaylistManager.class.getSimpleName());
    }

    /**
     * Last status set by this instance, starting at UNKNOWN; volatile because the worker thread
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL action in onStartCommand on the main thread; the worker reads it after a
     * load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save, so the main thread can cancel it by
     * writing its state; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the most recent EXPAND so onStartCommand and onDestroy can cancel it;
     * it is not cleared after the expansion ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared with callers outside the service and outlives it: a successful LOAD
     * or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns what the last successful load or expand, or a setCurrentPlaylist call, stored; null
     * until one of these happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * PlaylistStatus.EXPANDING counts as both loading and saving.
     */

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the value that setStatus persisted and returns UNKNOWN when nothing is stored yet.
        // valueOf throws IllegalArgumentException for a name that is not an enum constant, and
        // setStatus always writes status.name(), which keeps the stored value valid.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;
        prefs = contextWrapper.getSharedPreferences(
                "com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends the ERROR broadcast with the current status name, so receivers can tell which failure
     * happened, such as NOT_FOUND, CANCELLED_LOADING or ERROR_SAVING; each caller sets the status
     * first. Filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String id){
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager" +
                ".extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(
                    "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (id != null) {
            broadcast.putExtra(
                    "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.PLAYLIST_ID",
                    id);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Updates the field and persists the name under STATUS. commit() writes synchronously, so a
     * getStatus call made on any thread after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file opens, the loader reports neither cancellation nor failure, and
     * the file is fresh enough; the status says which case applied. When the loader reports
     * cancellation or failure, no status is set here, so it stays at the LOADING set by
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent reading the file does not add
                // to the computed age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.lastModified;
                    // A non-positive maximum turns the age check off. With the default of one day,
                    // 86,400,000 ms, a file modified 25 hours ago has an age of 90,000,000 and is
                    // STALE; a modification time in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMilliseconds > 0
                            && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to the
     * ERROR_SAVING tail. A successful write broadcasts PLAYLIST_SAVED with the filename and
     * returns early, while an IOException falls through to the same error tail.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(
                        "com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(
                        "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcast);
                // Returning here skips the ERROR_SAVING status and error broadcast below.
                return;
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /*
         * Cancel any busy or pending loading and any running or paused
         * expansion, unless currently saving.
         */
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Cancelling means writing CANCELLED into the loader's state, which the isCancelled
            // checks in loadPlaylist and onHandleIntent then see.
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isStarted()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a CANCEL takes effect on
        // the work in progress instead of waiting behind it; the CANCEL intent itself still
        // reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename check, so anyone polling sees the request as
                // in progress from the start.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(
                                "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; a value of 0 or less accepts a
                // file of any age.
                long maxAgeMilliseconds =
                        intent.getLongExtra(
                                "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra" +
                                        ".MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation from any of the three sources wins over the load result: a
                    // playlist that was returned is dropped, and currentPlaylist is left
                    // unchanged.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The STATUS extra here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the loader reported failure.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dj.dalinda.tiktok.original.mix" +
                                    ".Audio299632.PlaylistManager" +
                                    ".broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    "com.dj.dalinda.tiktok.original.mix.PlaylistManager"
                                            + ".extra.STATUS", status.name());
                            broadcast.putExtra(
                                    "com.dj.dalinda.tiktok.original.mix.PlaylistManager" +
                                            ".extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcast);
                        } else if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dj.dalinda.tiktok.original.mix" +
                                    ".Audio299632.PlaylistManager" +
                                    ".broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before sending, so a receiver that
                            // calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String[] shortFilenames;
                String[] titles;
                String[] descriptions;
                String[] types;
                Playlist playlist = null;
                // A local copy of the reference, so a concurrent setCurrentPlaylist does not
                // change the source partway through the expansion.
                Playlist source = currentPlaylist;
                String playlistId;
                if (source != null) {
                    playlistId = source.id;
                    // Each of the four resource ids is 0 when its extra is absent.
                    int shortFileNamesId = intent.getIntExtra(
                            "com.dj.dalinda.tiktok.original.mix.PlaylistManager" +
                                    ".extra.FILES_RES_ID",
                            0);
                    int titlesId = intent.getIntExtra(
                            "com.dj.dalinda.tiktok.original.mix.PlaylistManager" +
                                    ".extra.TITLES_RES_ID",
                            0);
                    int descriptionsId = intent.getIntExtra(
                            "com.dj.dalinda.tiktok.original.mix.PlaylistManager" +
                                    ".extra.DESCRIPTIONS_RES_ID",
                            0);
                    int typesId = intent.getIntExtra(
                            "com.dj.dalinda.tiktok.original.mix.PlaylistManager" +
                                    ".extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra(
                            "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // The save flag is read only when the filename is not the empty string; with
                    // no filename extra at all it can still be true, and savePlaylist then ends in
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.dj.dalinda.tiktok.original.mix.PlaylistManager" +
                                        ".extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    // When cancellation came before the work starts, the expansion is skipped and
                    // playlist stays null; the final !cancelled check then keeps the last branch
                    // from adding an ERROR_EXPANDING broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    source.id, source.name);
                            if (expander != null) {
                                shortFilenames = resources.getStringArray(shortFileNamesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                types = resources.getStringArray(typesId);

                                // Copies the source's playback settings, so the expanded playlist
                                // keeps them; its id and name were passed to the constructor.
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                expander.autoPlay = source.autoPlay;
                                expander.sortOrder = source.sortOrder;
                                playlist = expander
                                        .expand(
                                                shortFilenames,
                                                titles,
                                                descriptions,
                                                types)
                                        .build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING with the source id even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager" +
                                            ".broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so receivers read the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.dj.dalinda.tiktok.original.mix.PlaylistManager" +
                                            ".extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, each outcome with its own broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist or an
                // empty filename, the request ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.action.CANCEL".equals(action)) {
                /*
                 * Do nothing: onStartCommand has already set the cancelled
                 * flag when this action was received.
                 */
            } else {
                /*
                 * Unknown action.
                 */
            }
        }
    }
}
