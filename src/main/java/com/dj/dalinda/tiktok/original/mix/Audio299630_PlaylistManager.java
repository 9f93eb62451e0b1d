/*
 * Runs playlist jobs in the background: load a playlist from a file, save the current playlist to
 * a file, expand the current playlist from four string-array resources, and cancel whatever is
 * running. Each job arrives as an Intent and runs in order on the worker thread in onHandleIntent.
 * The result goes out as a broadcast. The playlist itself is held in a static field that any
 * component can read. Every status change is also committed to private SharedPreferences, so the
 * static query methods can report progress without binding to the service. A CANCEL intent is
 * caught in onStartCommand, which sets a volatile flag and stops the running loader or expander
 * while the worker thread is still busy.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio299630_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process. A load or expand replaces it only after the job
     * succeeds, and a save reads whatever it holds when the SAVE intent is handled.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, which is why the field is volatile.
     */
    private volatile Playlist.PlaylistLoader persister;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class. Once set, later LOAD and EXPAND
     * jobs handled by the same instance report themselves as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read it, so
     * it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio299630_PlaylistManager() {
        super("Audio299630_PlaylistManager");
    }

    // ======================================================
    // static methods for any activity or service to query...
    // ======================================================

    private static final String SHARED_PREFS_NAME = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Reads the persisted status name, so it works from any component, even after the service
     * instance is gone. It returns UNKNOWN when the preference has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // The contains check means a missing key gives UNKNOWN without parsing. A stored name is
        // turned back into the enum with valueOf.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an EXPAND intent may end by saving the expanded playlist to a
     * file.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    // ======================================================


    // =======================================================
    // helper methods for managing the state of the   playlist
    // =======================================================

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The load and expand paths call this before sending their success broadcast, so receivers
     * that call getCurrentPlaylist see the new playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    // ======================================================


    // ======================================================
    // helper methods called from within lifecycle callbacks
    // ======================================================

    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the calling thread. A getStatus call made right
                // after returns the new value.
                editor.commit();
            }
        }
    }

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ACTION_ERROR = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.PLAYLIST_ID";

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands now, so callers set the failure status first and
        // broadcast afterwards.
        intent.putExtra(Audio299630_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio299630_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(Audio299630_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intent);
    }
    // ======================================================



    // ======================================================
    // Lifecycle methods
    // ======================================================

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // ====================================================
        // Stop the lengthy operations
        //
        // REMINDER: the loader is left alone while the status
        //           is SAVING...
        // ====================================================

        // Loader?
        if (status != PlaylistStatus.SAVING && persister != null && (persister.isReading() || persister.isWriting())) {
            // A running read or write stops when it sees the CANCELLED state. A write during
            // SAVING is left to finish so the file is completed.
            persister.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }

        // Expander?
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        // ====================================================

        super.onDestroy();
    }


    // =======================================
    // Business methods
    // =======================================

    static final String EXTRA_MAX_AGE_MILLISECS = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager.action.LOAD";

    /**
     * Returns the playlist only when the file opens, is not cancelled or failed, and is young
     * enough, which sets FRESH. Otherwise it returns null and leaves STALE, NOT_FOUND or
     * ERROR_LOADING. On cancel or failure it leaves the caller's LOADING status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Open and load the playlist...
        persister = new Playlist.PlaylistLoader();
        if (persister != null) {

            try {
                // The time is taken before open, so a slow read does not add to the measured age.
                long now = System.currentTimeMillis();

                persister.open(this, filename);

                // Not cancelled and loaded without failure?
                if (!persister.isCancelled() && !persister.hasFailed()) {

                    // Check age
                    long age = now - persister.lastModified;
                    // A maxAgeMillis of zero or less turns off the age check. Example: with the
                    // 86,400,000 ms default and a file modified two hours ago, age is 7,200,000,
                    // which gives FRESH. A lastModified in the future makes age negative, which
                    // gives STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                        // Get playlist object representation
                        playlist = persister.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from ERROR_LOADING, so receivers
                // can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Loaded a playlist?
        return playlist;
    }


    private static final String ACTION_SAVE = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager.action.SAVE";
    /**
     * Sets SAVED and broadcasts PLAYLIST_SAVED only after the write succeeds, then returns early.
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            persister = new Playlist.PlaylistLoader(playlist);
            if (persister != null) {

                try {
                    persister.write(this, filename);

                    // ===============================================
                    // Broadcast that the playlist has been saved
                    // ===============================================
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                    // ===============================================
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on every failure path. The filename is passed through and may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private static final String ACTION_EXPAND = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager.action.EXPAND";


    private static final String EXTRA_FILES_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    private static final String ACTION_CANCEL = "com.dj.dalinda.tiktok.original.mix.Audio299630.PlaylistManager.action.CANCEL";

    // ======================================================



    // ======================================================
    // Lifecycle methods
    // ======================================================

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService delivers intents one at a time on a single worker thread, so a LOAD, SAVE
        // and EXPAND queued together run in the order they were sent.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // =======================================================================================
                // Validate the filename
                // =======================================================================================
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is 24 hours, the default maximum age when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                boolean validFilename = false;
                if ((filename != null) && !"".equals(filename)) {
                    validFilename = true;
                }

                if (validFilename) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result. A load cancelled from
                    // onStartCommand reports CANCELLED_LOADING even if a playlist object came
                    // back.
                    if (cancelled || (persister != null && persister.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        // ===========================================
                        // Broadcast the loaded playlist
                        // ===========================================
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast so receivers read
                        // the loaded one.
                        setCurrentPlaylist(playlist);
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                        // ===========================================

                    } else {

                        // =============================================
                        // Tell the activity that playlist loading failed
                        // =============================================
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader was not cancelled but reported failure.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                        // =============================================

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled. With none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a LOAD must have succeeded first.
                // Otherwise it falls to the ERROR_EXPANDING branch with no ids.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistID = playlist.id;

                    final Resources resources;

                    // Each of the four extras must name a string-array resource, because each one
                    // is passed to getStringArray. A missing extra defaults to 0.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // If a CANCEL has already arrived, the job stops here before building an
                    // expander, and the expander branch below is skipped.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if ((resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResID);
                            String titles[] = resources.getStringArray(titlesResID);
                            String descriptions[] = resources.getStringArray(descriptionsResID);
                            String trackTypes[] = resources.getStringArray(trackTypesResID);

                            // The playback settings are copied so the expanded playlist keeps the
                            // current playlist's sort, shuffle, repeat and auto-play settings.
                            expander.sortOrder = playlist.sortOrder;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.autoPlay = playlist.autoPlay;

                            // Can run for a long time. onStartCommand or onDestroy may cancel the
                            // expander from the main thread meanwhile.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation takes priority over a built result, matching the LOAD path.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // ===============================================
                        // Broadcast that the current playlist has changed
                        // (since as a result of being expanded)
                        // ===============================================
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and before the optional save, which then writes that same object.
                            setCurrentPlaylist(expandedPlaylist);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(resultIntent);
                        }

                        // ==============================
                        // Save the expanded playlist
                        // ==============================
                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING and ends as SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {

                        // The !cancelled guard skips this branch when the cancelled check above
                        // has already sent an error broadcast, so no second broadcast goes out.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    // ================================================
    // CANCEL action - support external cancellation...
    // ================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // would wait behind the running job. This is how a CANCEL can stop a load or expand in
        // progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // =================================
            // Set as cancelled
            // =================================
            cancelled = true;

            // ================================
            // Stop the lengthy operations
            // ================================
            // Loader manager
            if (persister != null) {
                // The state is set directly. The loader checks it through isCancelled, and
                // onHandleIntent then reports CANCELLED_LOADING.
                persister.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            }

            // Expander manager
            if (expander != null) {
                expander.cancel();
            }

            // =========================================
            // Stop the service
            // =========================================
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // ================================================

}
