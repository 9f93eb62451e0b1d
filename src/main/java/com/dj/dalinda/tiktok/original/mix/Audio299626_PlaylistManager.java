/*
 * An IntentService that loads, expands and saves one shared playlist when it receives LOAD,
 * EXPAND, SAVE or CANCEL actions, and reports each outcome by broadcast. Queued work runs in
 * onHandleIntent on the worker thread. onStartCommand sees a CANCEL as soon as it arrives, flags
 * it and cancels the active loader or expander. A loaded or expanded result goes into the static
 * currentPlaylist, which the static accessors expose. setStatus is the only method that writes
 * status, and it also saves the value to private SharedPreferences, where readStatus and the is*
 * helpers read it.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio299626_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onStartCommand and onDestroy read it for
	 * cancelling. Each load or save replaces it, so a cancel acts on the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives a single service instance. Only a successful load or expansion, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand when a CANCEL arrives. Checked after a load, and both before and after
	 * an expansion.
	 */
	private volatile boolean cancelRequested;


	public Audio299626_PlaylistManager() {
		super("Audio299626_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opens, is not cancelled or failed, and is young enough. The
	 * status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader is cancelled or has
	 * failed, the status stays LOADING. For example, with maxAge of 24 hours (86,400,000 ms), a
	 * file modified 25 hours ago has an age of 90,000,000 ms and comes back STALE. A maxAge of
	 * zero or less turns the age check off. A negative age counts as stale.
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.open(this, file);
				if ((loader.isCancelled())
						|| (loader.hasFailed())) {
					playlist = null;
				} else {
					final long age = now - loader.lastModified;
					if ((maxAge <= 0L)
							|| ((age >= 0L)
									&& (age <= maxAge))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
	 * name() in setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus eStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null)
				&& prefs.contains("STATUS")) {
			eStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return eStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast
	 * without writing anything. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED
	 * broadcast, or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((playlist == null)
				|| (playlistFilename == null)
				|| ("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during the write targets this writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent bcIntent = new Intent();
					bcIntent.setAction("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", playlistFilename);
					sendBroadcast(bcIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Uses commit, which writes synchronously, so the new status is stored before any broadcast
	 * that follows. Receivers that call readStatus then see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor
						.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the failure status before calling. The
	 * filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			bcIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			bcIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also treats EXPANDING as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * A save in progress (status SAVING) is left to finish. Any other read or write still running
	 * is marked cancelled, and a started or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& ((loader.isReading())
						|| (loader.isWriting()))) {
			loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		}
		if ((expander != null)
				&& ((expander.isStarted())
						|| (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours (86,400,000 ms) when the intent has no max-age extra.
				final long maxAge = intent.getLongExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS", (TimeUnit.HOURS.toMillis(24L)));
				if ((playlistFile != null)
						&& (!"".equals(playlistFile))) {
					newPlaylist = loadPlaylist(playlistFile, maxAge);
					// Cancellation is checked before success, so a playlist read after a cancel is
					// dropped and currentPlaylist keeps its old value.
					if (cancelRequested
							|| ((loader != null)
									&& (loader.isCancelled()))
									|| ((expander != null)
											&& (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent bcIntent = new Intent();
							bcIntent.setAction("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get the new playlist. The status stays FRESH from loadPlaylist.
							currentPlaylist = newPlaylist;
							bcIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", playlistFile);
							sendBroadcast(bcIntent);
						}
					} else {
						// The status extra shows why the load gave nothing: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a cancelled or failed open.
						final Intent bcIntent = new Intent();
						bcIntent.setAction("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS", status.name());
						bcIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", playlistFile);
						sendBroadcast(bcIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Work on a snapshot of the current playlist
				final Playlist oldPlaylist = currentPlaylist;
				final Playlist expandedPlaylist;
				if ((oldPlaylist != null)) {
					final String oldId = oldPlaylist.id;
					// These four ids must name string-array resources, because each one is passed
					// to getStringArray.
					final int filesResId = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME");
					// Needs the flag set and a filename that is not empty. A missing (null)
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = ((!"".equals(saveFilename))
							&& (intent.getBooleanExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					if (cancelRequested) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if ((oldPlaylist != null)) {
						final Resources res = getResources();
						if (res != null) {
							expander
									= new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the playback settings so the expanded playlist keeps the
								// old one's sort, shuffle, repeat and auto-play.
								expander.sortOrder
								= oldPlaylist.sortOrder;
								expander.shuffleMode
										= oldPlaylist.shuffleMode;
								expander.repeatMode
								= oldPlaylist.repeatMode;
								expander.autoPlay
								= oldPlaylist.autoPlay;
								expandedPlaylist
								= expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// An expander cancel wins over a built result. When only cancelRequested was
					// set, the error was already broadcast above, so the last branch skips a
					// second one.
					if ((expander != null)
							&& (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent bcIntent = new Intent();
							bcIntent.setAction("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(bcIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else if (!cancelRequested) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME");
				// Passes whatever playlist is current. A null playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFilename);
			} else if ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do - onStartCommand() handles cancelling
			}
		}
	}


	/**
	 * Runs before the intent joins the worker queue, so a CANCEL reaches the current work at once
	 * instead of waiting behind it. The CANCEL intent is still queued and does nothing when
	 * onHandleIntent reaches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.action.CANCEL".equals(intent
						.getAction()))) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service after the cancel. onDestroy then cancels whatever is still
			// reading, writing or expanding.
			stopSelf();
		}
		return super
				.onStartCommand(intent, flags, startId);
	}

}
