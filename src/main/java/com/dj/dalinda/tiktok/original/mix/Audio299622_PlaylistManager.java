package com.dj.dalinda.tiktok.original.mix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service executes the I/O related operations of loading, saving, or expanding a playlist in a background
 * thread. A start intent with the cancel action stops the operation in progress.
 * <p/>
 * To synchronize the UI with the progress of this service, this service broadcasts PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR messages. The loaded and saved messages include the
 * filename, the expanded message includes the playlist ID. The not-loaded and error messages also include a status
 * field that contains one of the {@link PlaylistStatus} values. The last status is also kept in shared preferences.
 */
public class Audio299622_PlaylistManager extends IntentService {
	// INSTANCE VARIABLES
	/** The current playlist. */
	private static Playlist currentPlaylist;

	/** Is file load/save, or list expansion canceled. */
	private volatile boolean cancelled;

	/** The status at the end of each playlist operation. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** A reference to an in-progress loading or saving operation that can be cancelled */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** A reference to an in-progress expansion operation that can be cancelled */
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio299622_PlaylistManager() {
		super("Audio299622_PlaylistManager");
	}

	/**
	 * Gets a reference to the current playlist in memory. This method performs no I/O to try to load the playlist, so
	 * it may return null.
	 * 
	 * @return Returns a reference to the current playlist, or null if one hasn't been read, or isn't in memory for some
	 *         reason.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeInMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now, fileAge;

				now = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				// Stop here if the loader reports that it was cancelled or failed.

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}

				fileAge = now - playlistLoader.lastModified;

				if ((maxPlaylistAgeInMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxPlaylistAgeInMillisecs))) {
					playlist = playlistLoader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * Gets the last status set by the service.
	 * 
	 * @param contextWrapper
	 *            The context object to use.
	 * @return Returns the {@link PlaylistStatus} value indicating what the service was last doing.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = contextWrapper.getSharedPreferences("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Saves a reference to the current playlist in memory. This method performs no I/O.
	 * 
	 * @param playlist
	 *            A reference to the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			Intent intent;

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Notify anyone who is listening that the playlist was successfully saved.

				intent = new Intent();
				intent.setAction("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the new playlist operation status to memory and commits it to the shared preferences, from which
	 * {@link #getStatus(ContextWrapper)} reads it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Sends an error message to any receivers.
	 * 
	 * @param filename
	 *            The name of the file to load or save.
	 * @param playlistId
	 *            The ID of the playlist intended for use in saving or expanding operations.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent;

		// Notify anyone who is listening that an operation was not successful.

		intent = new Intent();
		intent.setAction("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Does the last operation return a value indicating the service was calculating a modified playlist?
	 * 
	 * @param contextWrapper
	 *            The context object to use.
	 * @return Returns a value indicating whether the last service operation was calculating a modified playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Does the last operation return a value indicating the service was loading a playlist?
	 * 
	 * @param contextWrapper
	 *            The context object to use.
	 * @return Returns a value indicating whether the last service operation was loading or expanding a playlist.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status;

		status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Does the last operation return a value indicating the service was saving the current playlist?
	 * 
	 * @param contextWrapper
	 *            The context object to use.
	 * @return Returns a value indicating whether the last service operation was saving or expanding a playlist.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unless a save is in progress, stop a running load. A running expansion is always stopped.

		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
		}

		if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Loading an existing playlist file and creating a list of playlist items from it is the typical, required
			// use case.

			if ("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.action.LOAD".equals(action)) {
				String filename;
				long maxPlaylistAgeInMillisecs;
				Playlist playlist;

				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME");
				maxPlaylistAgeInMillisecs = intent.getLongExtra(
						"com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxPlaylistAgeInMillisecs);

					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcastIntent;

						// Notify anyone who is listening that an error occurred trying to load the existing
						// playlist.

						broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							final Intent broadcastIntent;

							// Notify anyone who is listening that existing playlist was successfully loaded.

							broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist, currentPlaylist;

				setStatus(PlaylistStatus.EXPANDING);

				currentPlaylist = Audio299622_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String currentPlaylistId;
					final boolean saveAfterExpanding;
					final int filesRes, titlesRes, descriptionsRes, trackTypesRes;
					final String filename;
					final Resources res;

					currentPlaylistId = currentPlaylist.id;
					playlist = null;

					filesRes = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesRes = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID",
							0);
					descriptionsRes = intent.getIntExtra(
							"com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesRes = intent.getIntExtra(
							"com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME");
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						res = getResources();

						if (res != null) {
							if (currentPlaylist != null) {
								String[] files, titles, descriptions, trackTypes;

								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.name);
								if (playlistExpander != null) {
									final Playlist.PlaylistExpander expander;

									files = res.getStringArray(filesRes);
									titles = res.getStringArray(titlesRes);
									descriptions = res.getStringArray(descriptionsRes);
									trackTypes = res.getStringArray(trackTypesRes);

									expander = playlistExpander;
									expander.sortOrder = currentPlaylist.sortOrder;
									expander.shuffleMode = currentPlaylist.shuffleMode;
									expander.repeatMode = currentPlaylist.repeatMode;
									expander.autoPlay = currentPlaylist.autoPlay;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist == null && !cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent broadcastIntent;

							// Notify anyone who is listening that the existing
							// playlist was successfully expanded.

							broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio299622_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// If required, save the playlist back to disk.

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.action.SAVE".equals(action)) {
				final String filename;

				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.action.CANCEL".equals(action)) {
				// Yes, this will do nothing. The main purpose of sending an intent with this action is
				// to allow onStartCommand() to set the cancel flag before the worker thread dequeues the
				// intent.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// If the primary thread needs to cancel the I/O operation, it will send a start intent with the cancel
		// action, so look for that now and set the flag immediately, rather than waiting for the onHandleIntent() to
		// pick up the action.

		if ((intent != null) && "com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;

			// If the service is in the middle of loading, saving or expanding a playlist, then stop the current
			// operation.

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
