/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome by
 * broadcast and keeping a status value in shared preferences. LOAD reads a file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and stores the result in
 * the static currentPlaylist. EXPAND rebuilds currentPlaylist from four string-array resources
 * through Playlist.PlaylistExpander and can then save it. SAVE writes currentPlaylist to a file.
 * CANCEL is handled on the main thread in onStartCommand, and the static helpers let other
 * components read the persisted status and the shared playlist.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio302221_PlaylistManager extends IntentService {

  /**
   * Both setStatus and readStatus open this preferences file, so the persisted status is readable
   * from any context in the app.
   */
  private static final String PREFS_NAME = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** One day. */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static, so it is shared by every instance of the service and with callers of
   * setCurrentPlaylist and getCurrentPlaylist, and it outlives a destroyed service. LOAD and
   * EXPAND replace it; SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent reassigns them on the worker thread. The store is replaced on each load and
   * each save.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Only ever set to true, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;

  /**
   * Starts as UNKNOWN, which is not written to preferences until the first setStatus call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio302221_PlaylistManager() {
    super("Audio302221_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A running read or write is marked cancelled unless a save is in progress, so a save is left
    // to finish. The expander is cancelled whatever the status.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.store != null)) {
        if (this.store.isReading()
          || this.store.isWriting()) {
          this.store.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
      }
    }
    if ((this.expander != null)) {
      if (this.expander.isStarted()
        || this.expander.isRunning()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day when the extra is absent. A value of 0 or less turns the age
        // check off in loadPlaylist.
        final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        Playlist playlist = null;
        // An empty filename is still non-null, so broadcastError adds it as an extra; a null one
        // is left out.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          playlist = null;
        } else {
          playlist = loadPlaylist(filename, maxAgeInMillisecs);
          // Cancellation is checked only after loading returns, and any one of the three sources
          // counts. A playlist loaded in the meantime is discarded and currentPlaylist is left
          // unchanged.
          if (this.cancelled
            || (this.store != null && this.store.isCancelled())
            || (this.expander != null) && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // On success the status stays FRESH, as set inside loadPlaylist.
            if (playlist != null) {
              if (playlist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistLoadedIntent);
              }
            } else {
              // The status extra tells receivers why nothing was loaded, for example STALE for an
              // old file or NOT_FOUND for a missing one. It stays LOADING if the loader reported
              // failure without throwing.
              Intent playlistNotLoadedIntent = new Intent();
              playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
              playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(playlistNotLoadedIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once, so a setCurrentPlaylist call during expansion does not
        // change which playlist is expanded.
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          String startPlaylistId = playlistToExpand.id;
          // Callers must supply all four resource ids. A missing one defaults to 0, which
          // getStringArray cannot resolve.
          final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int trackDescrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          } else {
            final Resources resources = getResources();
            if (resources != null) {
              String[] trackFilenames = null;
              // The new expander keeps the id and name of the current playlist. The sort, shuffle,
              // repeat and autoplay settings copied below carry over to the expanded playlist.
              this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
              if (this.expander != null) {
                trackFilenames = resources.getStringArray(trackFilesResId);
                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                String[] trackDescriptions = resources.getStringArray(trackDescrsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.sortOrder = playlistToExpand.sortOrder;
                this.expander.shuffleMode = playlistToExpand.shuffleMode;
                this.expander.repeatMode = playlistToExpand.repeatMode;
                this.expander.autoPlay = playlistToExpand.autoPlay;
                // The four arrays are passed by position. build turns the expanded result into a
                // new Playlist.
                playlist = this.expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
          // A CANCEL arriving on the main thread during expand cancels this expander, so the check
          // comes after expansion.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, startPlaylistId);
          } else {
            if (playlist != null) {
              // EXPANDED is set before the broadcast. A following save moves the status on to
              // SAVING, then SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);
              if (playlist != null) {
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(playlistExpandedIntent);
              }
              if (saveAfterExpand) {
                savePlaylist(playlist, filename);
              }
            } else if (!this.cancelled) {
              // The cancelled case was already broadcast as CANCELLED_EXPANDING before expansion,
              // so it is not reported again here.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, startPlaylistId);
            }
          }
        } else {
          // With no current playlist, from LOAD or setCurrentPlaylist, the error carries neither a
          // filename nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVING is set here, before savePlaylist sets it again, so onDestroy will not cancel the
        // store during the write.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
        ;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued. A cancel can therefore
      // reach work already running in onHandleIntent instead of waiting behind it.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if ((this.store != null)) {
          this.store.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
        if ((this.expander != null)) {
          this.expander.cancel();
        }
        // Stopping the service makes onDestroy run, and intents still queued behind the current
        // one are not handled.
        stopSelf();
      }
    }

    // The CANCEL intent is still passed to the superclass and queued, and onHandleIntent ignores
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The loader is kept in a field so onStartCommand and onDestroy can cancel it. Age is measured
   * against the file's lastModified time. With the one-day default, a file modified 2 hours
   * earlier has age 7,200,000 ms, which is within the limit, so the result is FRESH. One modified
   * 25 hours earlier has age 90,000,000 ms, so the result is STALE and null is returned. A
   * lastModified later than the start time gives a negative age and also counts as STALE.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    this.store = new Playlist.PlaylistLoader();
    if (this.store != null) {
      try {
        // The time is taken before open, so time spent reading does not add to the file's age.
        final long startTime = System.currentTimeMillis();
        this.store.open(this, filename);
        // The status stays LOADING here and null is returned.
        if (this.store.isCancelled() || this.store.hasFailed()) {
          // loading was cancelled or an error occurred -> null playlist
        } else {
          final long age = startTime - this.store.lastModified;
          if (maxAgeMillisecs <= 0L || ((age >= 0L) && (age <= maxAgeMillisecs))) {

            playlist = this.store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            // lastModified is older than maxAgeMillisecs
            // -> mark playlists as stale
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Writes through a new loader that wraps the playlist. Success sends PLAYLIST_SAVED and returns
   * early. A null playlist, a null or empty filename, or an IOException all fall through to
   * ERROR_SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null
      && filename != null
      && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistLoader(playlist);
      if (this.store != null) {
        try {
          this.store.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent playlistSavedIntent = new Intent();
          playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(playlistSavedIntent);
          return;
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field and the persisted value in step. commit writes synchronously, so readStatus in
   * another component sees the new value at once; this blocking call runs on the worker thread.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is read from the field, so callers set the status first. Null arguments are
   * left out of the intent.
   */
  private void broadcastError(String filename, String originalPlaylistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (originalPlaylistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
    }
    sendBroadcast(errorIntent);
  }

  /**
   * These helpers read the persisted status, not the field, so they work from any component
   * without a service instance.
   */
  static boolean isExpanding(final ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.LOADING)
      || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.SAVING)
      || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. The stored string is an enum name written
   * by setStatus, and valueOf maps it back.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
      result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Lets callers provide a playlist for EXPAND or SAVE without running LOAD first.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

}
