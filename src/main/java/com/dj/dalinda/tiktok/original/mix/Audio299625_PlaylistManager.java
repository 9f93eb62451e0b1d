/*
 * Loads, expands and saves a Playlist on a background worker, handling one queued intent at a time
 * in onHandleIntent. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can report progress from any ContextWrapper without a
 * service instance. Results go out as broadcasts with category DEFAULT, carrying the filename, the
 * playlist id or the status name. The current playlist lives in a static field shared through
 * getPlaylist and setPlaylist, and EXPAND works on whatever that field holds, so a load or
 * setPlaylist must come first. A cancel intent is acted on in onStartCommand, before it is queued,
 * so that it can stop a loader or expander that is already running.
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

public class Audio299625_PlaylistManager extends IntentService {

	// ¨ Constants ¨

	private static final String PREFS_NAME = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the enum name and getStatus reads it back.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Extra keys, shared by the request intents this service reads and the broadcasts it sends.
	 */
	private static final String EXTRA_FILENAME = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS";

	/**
	 * Actions dispatched in onHandleIntent; CANCEL takes effect in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.ERROR";

	// ¨ Variables ¨

	private static Playlist playlist;
	/**
	 * The main thread writes these in onStartCommand and onDestroy while the worker thread reads
	 * them in onHandleIntent, hence volatile. loader is reassigned for both reading and writing,
	 * so a cancel hits whichever is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// ¨ Class methods ¨

	static Playlist
	getPlaylist() {
		// Null until a load, an expand or setPlaylist stores a playlist.
		return playlist;
	}

	static PlaylistStatus
	getStatus(ContextWrapper cw) {
		// Falls back to UNKNOWN when no status has been stored yet; a stored string that is not an
		// enum name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean
	isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean
	isLoading(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean
	isSaving(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void
	setPlaylist(Playlist playlist) {
		Audio299625_PlaylistManager.playlist = playlist;
	}

	// ¨ Constructors ¨

	public
	Audio299625_PlaylistManager() {
		super("Audio299625_PlaylistManager");
	}

	// ¨ Instance methods ¨

	private void
	broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS carries the status at failure time so receivers can tell which step failed;
		// filename and id are added only when non-null.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	private Playlist
	loadPlaylist(String filename, long maxAge) {

		// Returns null whenever the file is stale, missing, unreadable, cancelled or failed; the
		// status then tells which. If the loader is cancelled or has failed without an exception,
		// the status is left as the caller set it.
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) try {
			// now is read before open, so the time spent opening does not add to the file's age.
			final long now = System.currentTimeMillis();
			loader.open(Audio299625_PlaylistManager.this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long filedate = loader.lastModified;
				// Example: maxAge 86400000 with a file last modified two days earlier gives delta
				// 172800000, which exceeds maxAge, so STALE is set and null is returned. A maxAge
				// of zero or less skips the age check.
				final long delta = now - filedate;
				// A file older than maxAge (or dated in the future) is treated as stale
				if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					newPlaylist = loader.toPlaylist(Audio299625_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	private void
	savePlaylist(Playlist playlistToSave, String filename) {
		// A missing playlist or an empty or null filename fails at once, without touching the
		// loader.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a writer means onStartCommand and onDestroy now act on the
			// write.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) try {
				loader.write(Audio299625_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void
	setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so getStatus called from elsewhere sees the new value as
		// soon as this returns.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	// ¨ Lifecycle methods ¨

	@Override
	public void
	onCreate() {
		super.onCreate();
	}

	@Override
	public void
	onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a loader still reading or
		// writing is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isReading() || loader.isWriting())
				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		if (expander != null)
			if (expander.isStarted() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void
	onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given, the maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist that finished loading is still
					// dropped if a cancel arrived.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// uncancelled load.
								playlist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when the loader failed without an exception.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a setPlaylist during expansion does not change the
				// input.
				final Playlist playlistToExpand = playlist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// A missing id defaults to 0; all four must name string-array resources,
					// because getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty. A null
					// filename passes this test and then makes savePlaylist report ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] fileArray = r.getStringArray(filesResId);
								final String[] titleArray = r.getStringArray(titlesResId);
								final String[] descriptionArray = r.getStringArray(descriptionsResId);
								final String[] trackTypeArray = r.getStringArray(trackTypesResId);
								// Copies the playback settings so the built playlist keeps the
								// source's sort, shuffle, repeat and auto-play modes.
								expander.sortOrder = playlistToExpand.sortOrder;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.repeatMode = playlistToExpand.repeatMode;
								expander.autoPlay = playlistToExpand.autoPlay;
								newPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}
					// A cancel during expansion wins over a built result, and the shared playlist
					// is left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get the expanded
						// notice before the saved or error one.
						if (savePlaylist)
							savePlaylist(newPlaylist, filename);
					} else if (!cancelled) {
						// Reached when expansion produced nothing and no cancel flag is set.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or no
				// filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	@Override
	public int
	onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Intents reach onHandleIntent one at a time, so a cancel waiting in the queue would
			// only run after the current work. Handling it here flags and stops that work at once.
			// The intent is still passed on to super and later reaches onHandleIntent, where
			// CANCEL does nothing.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// All other intents go to the superclass, which queues them for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
