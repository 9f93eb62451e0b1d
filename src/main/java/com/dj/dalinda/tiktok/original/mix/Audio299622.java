/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio299622_PlaylistManager, whose
 * results come back as broadcasts. Each time a new list arrives it is reconciled with the list the
 * service is already playing. Service state, position and now-playing text come back through
 * broadcasts and a once-per-second poller into the seek bar, time labels and title. Long-press
 * menus set a track as a ringtone, notification or alarm sound after a write-settings then storage
 * permission chain, or share, download, delete or show track info. Binding and receiver
 * registration happen in onStart and are undone in onStop, while shuffle and repeat modes persist
 * in a named preferences file.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for every control button, and the item-click and
 * context-menu listener for the playlist adapter. Per-item actions therefore arrive here as list
 * positions.
 */
public class Audio299622 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Set in onCreate from Playlist.isExpandable over the track type and file arrays, and kept
	 * across configuration changes through the saved state. When true, onRestart may reload or
	 * re-expand the list and onStop saves it through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts the list from track 0 and
	 * then clears the flag. onCreate resets it to false on every creation.
	 */
	private boolean pendingPlaylistRefresh;

    /**
     * Set as soon as bindService is called, before the connection callback sets serviceBound. This
     * keeps onStart from binding a second time while a bind is still pending, and lets onStop
     * unbind even if the connection never completed.
     */
    private boolean serviceBindRequested = false;
	private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper navigationHelper = new AndromoActivity.ParentHelper();
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action only while the options menu exists and needRefreshAction is true.
     * Otherwise it is null, and startRefreshAnimation records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start the spinner later. It is saved across configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
	
    /**
     * The activity's own list. It may be replaced by the service's instance when both hold the
     * same tracks, so that the current index and player state are shared.
     */
    private Playlist playlist;
    private AudioService audioService;
    private CacheHelper cacheHelper;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * -1 means no request is pending. Together with pendingTrackIndex it carries the ringtone,
     * notification or alarm request through the confirm dialogs, the system settings screen and
     * the permission result callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private boolean serviceBound = false;
    private AudioCacheService cacheService;

    /**
     * Starting tint only; applyThemeColors replaces both colors during onCreate and again when the
     * toolbar palette is ready.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * The last text passed to setTrackTitle. It is saved in instance state so the title survives
     * rotation, and compared with the no_track string before the title is cleared.
     */
    private String statusText;

    private boolean cacheServiceBound;
    /**
     * Phase of the pause blink, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * On connect it keeps the cache service and gives it the cache file name for this screen. On
     * disconnect it only clears the bound flag and cacheHelper; cacheService keeps its last value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setPendingFile("Audio299622_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Runs when the AudioService bind completes, and reconciles the activity's list with the one
     * the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The service is only reachable from this point on, so the seek bar, time labels and
            // play/pause buttons are brought up to date now.
            updateSeekBar();

            // Resumes the blinking time label when the service was left paused, for example after
            // a rotation.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            // There are three outcomes. If the service has no list or an empty one, it gets ours.
            // If it holds the same tracks, we adopt its instance and point the adapter at it. If
            // it holds a different list, it is left alone and keeps playing that list. In the
            // first two cases autoplay is switched off and the resume position reset, so handing
            // over the list does not start playback by itself.
            if(playlist != null && audioService != null) {
                // Make sure that the service has the correct playlist
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSameList(currentPlaylist)) {
                    playlist = currentPlaylist;        // Adopt the playlist that the audio service is using
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A refresh that was waiting for the service can now start playback from the first
                // track.
                if(pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The icons are redrawn from the stored modes now that the service is present, because
            // its playlist may also have been adopted.
            updateShuffleIcon(Audio299622.this.getShuffleMode());
            updateRepeatIcon(Audio299622.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for one track. The title comes first, then whichever of artist, album
     * and year are non-empty in parentheses, joined by ", ", then the track URI if it is a web
     * link. For example, title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with no
     * artist it would be "T (Y)". A track without a title falls back to its URI, or to an empty
     * name. The result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem track) {
        String name = "";
        if(track != null) {
            name = track.title;
            if(name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if(haveArtist || haveAlbum || haveYear) {
                    name += " (";
                    if(haveArtist) {
                        name += artist;
                        if(haveAlbum) {
                            name += ", " + album;
                        }
                        if(haveYear) {
                            name += ", " + year;
                        }
                    }
                    else if(haveAlbum) {
                        name += album;
                        if(haveYear) {
                            name += ", " + year;
                        }
                    }
                    else if(haveYear) {
                        name += year;
                    }
                    name += ")";
                }

                if(track.hasWebLink()) {
                    if(name.length() > 0) {
                        name += " ";
                    }
                    name += track.uri;
                }
            }
            else {
                String link = track.uri;
                if(link != null && link.length() > 0) {
                    name = track.uri;
                }
                else {
                    name = "";
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * -1 marks "not yet chosen"; onCreate fills it from ColorNames.getDefault. Its name is used in
     * share text when there is nothing better to share.
     */
    int accentColor = -1;

    /**
     * Rotation of the default display as read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Second step of setting a sound, run after the write-settings check. The request is stored
     * first so that the dialog callbacks and onRequestPermissionsResult know which sound type and
     * track to use. If storage write permission is already granted, setAsSound runs at once.
     * Otherwise the permission is requested, after a rationale dialog when the system asks for
     * one, and the result arrives in onRequestPermissionsResult.
     */
    private void requestStorageAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we display a rationale?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the user an explanation
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons, so `which` tells OK from
                        // Cancel. Anything but OK, and cancelling the dialog, drops the pending
                        // request.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pendingRequestCode field is read here because this callback
                                // runs later; it still holds the requestCode stored above unless
                                // the request was cleared.
                                ActivityCompat.requestPermissions(Audio299622.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Forget about setting the ringtone
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Forget about setting the ringtone
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }});
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // permission has been granted
            switch(requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy no
     * older than the given age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED triggers a fresh
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent serviceIntent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.action.LOAD", null, this, Audio299622_PlaylistManager.class);
        serviceIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio299622_playlist.json");
        serviceIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(serviceIntent);
    }

    /**
     * A URI compared by isDifferentFromLastHtml; a live-stream track whose URI matches it skips
     * the HTML download and shows its info at once. Volatile because it may be written from
     * outside the UI thread. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * The fields below are the text and scroll offset of the track info dialog. They are filled by
     * showTrackInfo, read in onPrepareDialog and saved in instance state, so the dialog can be
     * rebuilt after rotation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as a parcelable, and its presence on
     * restore means the info dialog must be recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Finishes a track info request. The loader and pending item are cleared first, so a later
     * cancel or state save does not see a request that has already ended. The dialog work is
     * posted to uiHandler so that it runs on the main thread whatever thread calls this. A null or
     * empty result shows only the item's title and description; a real result adds the current
     * song and listener statistics.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult status) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio299622.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Example: title "T" with current song "S" gives "T", a blank line, then "S";
                    // the statistics block gets one line each for status, current/unique
                    // listeners, peak, max and bitrate.
                    if(status != null && status != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        String currentSong = status.getCurrentSong();
                        if(currentSong.length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + status.getCurrentSong();
                        }

                        trackInfoShoutcast = getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, status.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These three are always emptied here, so onPrepareDialog hides the artist,
                    // album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only while it is set.
                    showingTrackInfo = true;
                    Audio299622.this.showDialog(DIALOG_SHOW_TRACK_INFO);

                    Audio299622.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the reference to the running info task without cancelling it.
     */
    void finishTrackInfoRequest() {
        trackInfoLoader = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /**
     * Background pass that brings the cache service's records in line with the files on storage
     * and with what the player is doing. The caller must set `activity` before execute. The
     * Boolean result tells onPostExecute whether any record changed, so that the list is redrawn
     * only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio299622 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedList = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When storage is unavailable, no file can be confirmed, so every entry marked as
                // downloaded is reset to not downloaded below.
                boolean checkFileExists = CachePrefs.isStorageAvailable();

                boolean resumeDownloads = CachePrefs.shouldResumeDownloads();

                // With a player service, playback states are repaired as well as download flags;
                // without one, only the file check runs.
                if (activity.audioService != null) {
                    boolean servicePlayingCurrentList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in for the
                    // current track.
                    AudioItem currentTrack = servicePlayingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The loop checks for cancellation on each track, so onStop's cancel(true)
                    // ends it between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String link = track.uri;
                        boolean isCurrentTrack = track.isSameTrack(currentTrack);

                        // Check if the item is cached
                        if (activity.cacheService.containsItem(link)) {
                            CacheItem item = activity.cacheService.getItem(link);
                            if (item.downloaded) {
                                // A cached entry is only kept when file checking is on and the file is there
                                boolean fileExists = false;
                                if (checkFileExists) {
                                    fileExists = (activity.cacheService != null && link != null && link.length() > 0 && new File(activity.cacheService.getFilePath(link)).exists());
                                }

                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(link, false);
                                    changedList = true;
                                }
                            }

                            CacheItem.CacheState state = item.state;
                            // If resuming downloads is off, or the entry is not queued, a leftover
                            // PLAYING or STREAMING mark on a track that is not the service's
                            // current one is reset to STOPPED. If resuming is on and the entry is
                            // queued, the download is restarted, but only for downloadable tracks
                            // that are not live streams.
                            if (!resumeDownloads || state != CacheItem.CacheState.QUEUED) {
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlayingCurrentList || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(link, CacheItem.CacheState.STOPPED);
                                    changedList = true;
                                }
                            } else if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                activity.cacheService.download(track.uri, false, false);
                            }
                        }

                        // The current track's record is then set from the live player: STREAMING
                        // or PLAYING while playing, PAUSED while paused, and left unchanged when
                        // stopped.
                        if (servicePlayingCurrentList && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(link, CacheItem.CacheState.STREAMING);
                                    changedList = true;
                                } else {
                                    activity.cacheService.setStatus(link, CacheItem.CacheState.PLAYING);
                                    changedList = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(link, CacheItem.CacheState.PAUSED);
                                changedList = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String link = track.uri;

                        if (activity.cacheService.containsItem(link)) {
                            CacheItem item = activity.cacheService.getItem(link);
                            if (item.downloaded) {
                                boolean fileExists = false;
                                if (checkFileExists) {
                                    fileExists = (activity.cacheService != null && link != null && link.length() > 0 && new File(activity.cacheService.getFilePath(link)).exists());
                                }

                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(link, false);
                                    changedList = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changedList);
        }

        @Override
        protected final void onPostExecute(Object changedValue) {
            Boolean changedList = (Boolean)changedValue;
            // A cancelled task never touches the adapter, even if records changed before the
            // cancel.
            if(!isCancelled()) {
                if(changedList
                && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Each tick flips the current-time label between visible and invisible. Starting from
     * blinkVisible false, the first tick hides the label and the second shows it again. It is
     * started when playback pauses and stopped, with the label forced visible, on Preparing,
     * Playing, Stopped and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private View trackInfoView;

    /**
     * Applies the mode to the activity's list and to the service's list, redraws the icon, stores
     * the mode name under PLAYLIST_MODE for getShuffleMode to read back, and shows the toast if
     * one is given. The service list is reshuffled only when its order differs from ours. When
     * both fields point to the same adopted instance, the first shuffle already changed it,
     * hasSameOrder is true and the second shuffle is skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if(mode == Playlist.ShuffleMode.SHUFFLE) {
                    if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a following getShuffleMode read already sees the
                // new value.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only switches the tint to the active color and keeps the drawable already shown; the
     * other modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, ALL_TRACKS uses the plain repeat drawable tinted
     * active, and OFF or any other value uses the plain drawable tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local list, the icon and the preferences, in the
     * same file and pattern as setShuffleMode. A null or empty toast message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons call onConfirm, which must branch on `which` to tell OK from Cancel; dismissing
     * the dialog goes to onCancelled instead.
     */
    private void showConfirmDialog(String msg, final DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancelled) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancelled)
                .create().show();
    }

    /**
     * The pause button shows only when the service is playing and playing this activity's list; in
     * every other case the play button shows. The buttons are looked up lazily because onStop and
     * other paths can leave the fields unset.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(isPlaying && isPlayingCurrentPlaylist()) {
            if(playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if(pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if(pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI, so a track with no URI is treated as matching and goes
     * straight to the cached info path.
     */
    private boolean isDifferentFromLastHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // Reuse a single toast so that quick taps replace the previous message
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Called when the activity is first created.
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The order below matters. The controls stub is inflated before the buttons are looked up,
		// and the RecyclerView and layout manager are created before any playlist work that may
		// call refreshPlaylistAdapter or setListIndex.
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio299622_activity_title);

        // The stub is replaced by the music controls layout; setInflatedId(NO_ID) leaves the
        // inflated root without a new id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if(controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize our RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

		// Do we have a configuration to restore?
		boolean restoringTrackInfo;
		// On a recreation, the track info dialog state, status text and menu flags are read back
		// from the bundle written by onSaveInstanceState.
		if(savedInstanceState != null) {
			// Restoring state after a configuration change

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Did we have a track info download task running?
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The dialog is being restored when a fetch was pending or the info dialog was open.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

        pendingPlaylistRefresh = false;

		////////////////////////////  Load or expand the playlist  ////////////////////////////
        if(!Audio299622_PlaylistManager.isLoading(this)) {
            // See if we can create a playlist immediately from the track lists
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio299622_track_types, R.array.Audio299622_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long delay = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(delay);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio299622/playlist_782428_697570_299622";
                Playlist.PlaylistExpander playlistExpander = builder.withResources(this, R.array.Audio299622_track_files, R.array.Audio299622_track_titles, R.array.Audio299622_track_descriptions, R.array.Audio299622_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {

            // The manager is already busy. On a fresh start the expandability is recomputed, while
            // a recreation keeps the values just restored. The spinner is started if an expansion
            // is in progress.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio299622_track_types, R.array.Audio299622_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio299622_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Fix the volume control so that it controls the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the icon colors from the toolbar theme.
        applyThemeColors(-1);
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // Match the background color for the music controls with the toolbar's background color
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    private int toolbarColor;

    /**
     * With titleColor -1, the active color comes from the toolbar theme's primary text color and
     * stays unchanged if no toolbar theme is set. The inactive color is derived from the active
     * one through the same theme, or equals it when no theme exists. Shuffle and repeat start with
     * the inactive tint; updateShuffleIcon and updateRepeatIcon switch them to active when a mode
     * is on.
     */
    private void applyThemeColors(int titleColor) {
        if(titleColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.activeIconColor = titleColor;
        }
        this.inactiveIconColor = this.activeIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if(toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeIconColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(this.activeIconColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(this.activeIconColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(this.activeIconColor);
        }

    }
     /**
      * Returns "audio_event".
      */
     private static String getEventName() {
         return "Audio".toLowerCase() + "_event";
     }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio299622_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}
	
	/**
	 * Request code 50 is the one requestWriteSettingsAndSet uses for the system write-settings
	 * screen. If the permission is now granted and a request is still pending, the flow continues
	 * with the storage permission step; otherwise the pending request is dropped. Every result is
	 * also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1
							&& pendingTrackIndex != -1) {
						requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// Forget about setting the ringtone
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
	    }
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    /**
     * Play hands the activity's list to the service and starts it at the list's current index, or
     * at 0 without a list. Previous and next go to the service when it is playing this list.
     * Otherwise they only move the local selection and redraw the list. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // isPlayingCurrentPlaylist has already confirmed that audioService is
                    // non-null.
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu items are created with the action as the group id and the list position as the
     * item id, so getItemId here is a position. Any group not handled below goes to the
     * superclass; handled groups return true.
     */
    @SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

		// Show the context menu for the selected audioItem
		if(position != -1) {
			switch (item.getGroupId()) {
				// The sound-setting actions check the write-settings permission first, then
				// storage. Each step stores the request and may send the user to a dialog or the
				// system screen before setAsSound runs.
				case CONTEXT_MENU_RINGTONE:
					if(ringtoneMenuEnabled) {
						if(canWriteSettings()) {
							requestStorageAndSet(REQUEST_RINGTONE_PERMISSION, position);
						}
						else {
							requestWriteSettingsAndSet(REQUEST_RINGTONE_PERMISSION, position);
						}
					}
					break;
                case CONTEXT_MENU_NOTIFICATION:
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSet(REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                        else {
                            requestWriteSettingsAndSet(REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSet(REQUEST_ALARM_PERMISSION, position);
                        }
                        else {
                            requestWriteSettingsAndSet(REQUEST_ALARM_PERMISSION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    // Share prefers the track description and falls back to the accent color's
                    // name when the description comes back empty.
                    if(shareMenuEnabled) {
                        Intent sendIntent = null;
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if(selectedItem != null) {
                                String track = describeTrack(selectedItem);
                                if(track.length() == 0) {
                                    track = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, track);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Only the selected item is recorded here; the fetch itself starts in
                // onPrepareDialog when the progress dialog is shown.
                case CONTEXT_MENU_SHOW_TRACK_INFO:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null) {
                            selectedItem.trackType.isLiveStream();

                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_RESUME:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the track the service is currently playing from this
                // list; any other position does nothing.
                case CONTEXT_MENU_PAUSE:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSameList(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // On the service's current track, the bookmark is reset by seeking to 0 and
                // clearing the cached progress. For any other track, only the cached progress is
                // cleared, and that needs the cache service. The list is redrawn only if something
                // changed.
                case CONTEXT_MENU_RESET_BOOKMARK:
                    if(audioService != null && playlist != null) {
                        boolean update = false;
                        if(playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }

                            update = true;
                        }
                        else if(cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            update = true;
                        }

                        if(update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // DOWNLOAD passes true as the last argument to download and AUTOPLAY true in the
                // fallback intent, while DOWNLOAD_ONLY passes false in both places. Live streams
                // are never downloaded.
                case CONTEXT_MENU_DOWNLOAD:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null
                                && selectedItem.isDownloadable()) {
                            if(!selectedItem.trackType.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);
                                } else {
                                    // The cache service isn't running, fire off an Intent in case it picks it up
                                    Intent cacheIntent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_ONLY:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null
                                && selectedItem.isDownloadable()) {
                            if(!selectedItem.trackType.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {
                                    // The cache service isn't running, fire off an Intent in case it picks it up
                                    Intent cacheIntent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if(playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Deletes through the cache service when it is connected; otherwise an equivalent
                // DELETE intent starts the service.
                case CONTEXT_MENU_DELETE_FILE:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteAudio(selectedItem.uri);
                            } else {
                                // The cache service isn't running, fire off an Intent in case it picks it up
                                Intent cacheIntent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

    /**
     * The progress dialog's cancel stops the running info task and removes the dialog so it is
     * rebuilt fresh next time. The info dialog keeps its inflated view in trackInfoView, where
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears the flag, so it is neither
                        // saved as open nor reopened after rotation.
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }})
                .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	/**
	 * The share item is pinned to the action bar with its icon, or removed. The refresh item stays
	 * only for expandable lists, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
		}
		else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Any running info task is cancelled and the service reference dropped. Stopping the blinker
	 * keeps its ticks from touching views of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
        super.onDestroy();

        if(trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
	}
	
	/**
	 * Refresh saves the list position and state, then expands the playlist again. The shuffle
	 * items leave handled false, so the superclass also receives them. The repeat items act only
	 * when a playlist exists; without one they also fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    switch (item.getItemId()) {
	        case R.id.refresh:
	            savePlaybackState();
	            expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
	            handled = true;
	            break;
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
	            break;
			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
	            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.share:
            {
                String shareText = "";
                // When the service has a prepared track, its title is shared unless it equals the
                // no_track text, followed by its URI if it is a web link. Otherwise the selected
                // track's description is shared. If both give nothing, the text falls back to the
                // accent color's name.
                if(audioService != null && audioService.isPrepared()) {
                    // Share the current playing track
                    String trackTitle = audioService.getTrackTitle();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    // Add the original link for the content
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if(currentTrack != null
                            && currentTrack.hasWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentTrack.uri;
                    }

                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the selected track
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = describeTrack(selectedItem);
                }

                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
                break;
            case R.id.stop:
            {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
                break;
            default:
                break;
	    }
	    
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
	    return handled;
	}

	/**
	 * Saving here means the list position and track survive even when the process is killed after
	 * the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the views from the
     * trackInfo fields; for the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_SHOW_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(trackInfoTitle == null
                    || trackInfoTitle.length() == 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                // Each section below has the same rule: a null or empty value hides its heading,
                // divider line and text, and any other value shows all three with the text filled
                // in.
                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null
                        || trackInfoArtist.length() == 0) {
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null
                        || trackInfoAlbum.length() == 0) {
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null
                        || trackInfoYear.length() == 0) {
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null
                        || trackInfoShoutcast.length() == 0) {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null
                        || trackInfoDescription.length() == 0) {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable because the new
                        // text has not been laid out yet when this runs.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are fetched with an HtmlLoadTask, unless their URI matches lastBadHtml;
            // then the info shows at once with an empty result. Asset tracks are read with an
            // AssetInfoTask, and all other tracks with a RemoteInfoTask. Every fetch gets a new
            // task stored in trackInfoLoader, so it can be cancelled. With no pending item, a
            // failure runnable is posted instead.
            AudioItem trackItem = pendingTrackItem;
            if(trackItem != null) {
                if (trackItem.trackType.isLiveStream()) {
                    if(isDifferentFromLastHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        // Get the track info
                        Audio299622TrackInfoDownloadListener listener = new Audio299622TrackInfoDownloadListener(this, trackItem);

                        // Use a new instance of the HTML task each time so that cancellations don't become an issue
                        HtmlLoadTask trackTask = new HtmlLoadTask(listener);
                        trackInfoLoader = trackTask;
                        trackTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    // Get the track info
                    Audio299622TrackInfoLoadedListener listener = new Audio299622TrackInfoLoadedListener(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask trackTask = new AssetInfoTask(listener);
                        trackInfoLoader = trackTask;

                        try {
                            String assetPath = trackItem.uri;
                            // Assets are looked up under the playlist's folder when it has one:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            trackTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // The asset can't be found
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if(uiHandler != null) {
                                uiHandler.post(new Audio299622TrackInfoShowRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Use a new instance of the task each time so that cancellations don't become an issue
                        RemoteInfoTask trackTask = new RemoteInfoTask(listener);
                        trackInfoLoader = trackTask;
                        trackTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else if(uiHandler != null) {
                uiHandler.post(new Audio299622TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item for the current repeat mode and shuffle mode each time the menu
		// opens, so the submenus match the stored preferences.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuID;

                switch(repeatMode) {
                    case OFF:
                        menuID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                    default:
                        menuID = R.id.repeat_mode_off;
                        break;
                }

                MenuItem radioItem = subMenu.findItem(menuID);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
			}
		}

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
                int menuID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioItem = subMenu.findItem(menuID);
				if (radioItem != null) {
                    radioItem.setChecked(true);
                }
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Grants are reported here for the three request codes and applied to the stored track index.
     * The pending request is cleared afterwards in every case, granted or not, including codes
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Only expandable lists are refreshed. EXPANDED status re-runs the expansion, and SAVED
	 * reloads the saved list with a 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(playlistExpandable) {
			// Clear any ads that have expired
			AdLoader.refresh();
			
			// Check if the playlist needs to be expanded again
            PlaylistStatus playlistStatus = Audio299622_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is written only while the info dialog is open and its scroll view exists.
	 * Otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		
        if(pendingTrackItem != null) {
            out.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        out.putString("LastBad7Html", lastBadHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollV = trackInfoView.findViewById(R.id.scrollview);
                if (scrollV != null) {
                    trackInfoScrollY = scrollV.getScrollY();
                    out.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
	}

	/**
	 * Binding and receiver registration live here so that onStop can undo them. Each receiver is
	 * registered only when its field is null, which avoids double registration. All three
	 * receivers accept broadcasts only from senders holding AudioService.RECEIVER_PERMISSION.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.dj.dalinda.tiktok.original.mix.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            if(stateReceiver != null) {
                registerReceiver(stateReceiver, filter, AudioService.RECEIVER_PERMISSION, null);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, AudioService.RECEIVER_PERMISSION, null);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter, AudioService.RECEIVER_PERMISSION, null);
            }
        }

        updateSeekBar();
	}

    boolean showingTrackInfo;

    /**
     * True only when the service exists and holds the same tracks as the activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

    /**
     * Before Android M the write-settings permission is granted at install, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of setting a sound. After the user confirms, the system write-settings screen for
     * this package opens with request code 50, and onActivityResult picks up from there. Declining
     * or cancelling drops the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dj.dalinda.tiktok.original.mix"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Forget about setting the ringtone
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Forget about setting the ringtone
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }});
    }

    /**
     * The refresh action's icon is replaced by an indeterminate ProgressBar. When the menu has not
     * been built yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hands a newly arrived list to the service while keeping the service's current track selected
     * in it. A service list that is not identical but holds the same tracks has its current track
     * located in the new list. The service's current index is used if it still points at the
     * service's current item; otherwise the item is searched for, then its URI. A service list
     * with different tracks ends the method early, and the service keeps playing its own list. The
     * player state is copied over in every other case.
     */
    private void syncServicePlaylist(Playlist playlistToSync) {
		if(audioService != null && playlistToSync != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if(servicePlaylist != null) {
                Playlist.isLoggingEnabled();
				if(!servicePlaylist.isIdentical(playlist)) {
					if(!servicePlaylist.isSameList(playlistToSync)) {
						return;
					}
					
					// Find the index of the track the audio service is on within the new list
					int selectedPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if(selectedPlaylistIndex == -1
                    || !AudioItem.areSameTrack(servicePlaylist.getItem(selectedPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null) {
                            selectedPlaylistIndex = playlistToSync.indexOf(serviceItem);
                            if (selectedPlaylistIndex == -1) {
                                selectedPlaylistIndex = playlistToSync.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            selectedPlaylistIndex = -1;
                        }
					}
					
					// An index of -1 or one outside the new list leaves the new list's selection
					// unchanged.
					if(playlistToSync.isValidIndex(selectedPlaylistIndex)) {
						playlistToSync.setCurrentIndex(selectedPlaylistIndex);
					}			
				}
                playlistToSync.playerState = audioService.getState();
            }
			
			// Make sure the audio service has the correct playlist
			audioService.setPlaylist(playlistToSync);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Builds an empty shell playlist with the current modes as the manager's current playlist,
	 * then asks the manager to expand it from the resource arrays and save it as JSON afterwards.
	 * The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio299622_PlaylistManager.class);

        // Set the current playlist for the playlist manager
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio299622/playlist_782428_697570_299622";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio299622_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        serviceIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio299622_track_files);
        serviceIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio299622_track_titles);
        serviceIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio299622_track_descriptions);
        serviceIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio299622_track_types);
        serviceIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio299622_playlist.json");
        serviceIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * to the service and redraw the list. NOT_LOADED starts a fresh expansion. Only
     * ERROR_EXPANDING stops the spinner on the error path.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlistToSync;
                // Whether the service was on our old list, or had none, must be decided before
                // `playlist` is replaced; after that the comparison would be against the new list.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = Audio299622.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio299622.this.getShuffleMode();

                // Update the local playlist
                playlistToSync = Audio299622_PlaylistManager.getCurrentPlaylist();
                if(playlistToSync != null) {
                    playlist = playlistToSync;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load the list is saved again. After an expansion it is not, because
                    // the expand request already asked the manager to save.
                    savePlaylist();

                    // If the audio service is currently using this list, then sync it up
                    if(syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist playlistToSync;
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = Audio299622.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio299622.this.getShuffleMode();

                // Update the local playlist
                playlistToSync = Audio299622_PlaylistManager.getCurrentPlaylist();
                if(playlistToSync != null) {
                    playlist = playlistToSync;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If the audio service is currently using this list, then sync it up
                    if(syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The STATUS extra must be an exact PlaylistStatus constant name; any other
                    // string makes valueOf throw IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The first call creates the adapter, with this activity as its three listeners; later calls
     * swap in the new list. The saved scroll position is then restored. A pending refresh starts
     * track 0 when the service is stopped, or paused on a different list; && binds tighter, so a
     * stopped service starts whatever list it holds. The flag is cleared whether or not playback
     * started.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio299622));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            setListIndex();

            // Check if we're waiting to start the playlist from the beginning
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean serviceHasSameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasSameList) {
                    playTrack(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * The index is checked through the adapter, so an index the adapter cannot resolve, or a
     * missing adapter, starts nothing. trackTitleView is cleared so the next updateSeekBar call
     * looks it up again and sets it to the new track's title. If the service is not bound yet, the
     * play intent itself is used for binding.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        boolean trackValid = false;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.getItem(trackIndex) != null) {
            trackValid = true;
        }

        if(trackValid) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);

                // Start playing the selected track
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The stored name under REPEAT_MODE wins, with OFF as its default. The list, then the service,
     * are consulted only if no preferences object is returned. A stored value that is not a
     * RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if(sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if(sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stored in the activity's own preferences, separate from the named file that holds the modes.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * saved as 0.
     */
    private void savePlaybackState() {

		if(layoutManager != null) {
			// Save the current list view index so that we can return to it
			// our next run.
            int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(topItemIndex == -1) {
                topItemIndex = 0;
            }

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					//Save the state
					editor.putInt(INTENT_EXTRA_LIST_INDEX, topItemIndex);
                    if(playlist != null) {
                        editor.putString(INTENT_EXTRA_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(INTENT_EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the index stored by savePlaybackState, or to the top when none was stored.
	 */
	private void setListIndex() {
		// Move the list view to the saved index
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings != null) {
			int topItemIndex = settings.getInt(INTENT_EXTRA_LIST_INDEX, 0); // 0 = Scroll to beginning
			if(layoutManager != null) {
				layoutManager.scrollToPosition(topItemIndex);
			}
		}
	}

    /**
     * The flag is cleared even when there is no menu item, so that a later onCreateOptionsMenu
     * does not restart a spinner that was already stopped.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts; it only compares the action
     * string.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * list's updates never reach these controls. STATE_CHANGED updates the buttons, seek bar and
     * blinker for the new state and redraws the list. POSITION_CHANGED moves the seek bar, while
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
                return;

            if("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.STATE");
                intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the now playing text
                        if(statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped after a real title was shown, so no stale text is left after
                // a stop.
                String nowPlayingText = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null
                || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Leave blank if not playing
                    if(audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.dj.dalinda.tiktok.original.mix.broadcast.ERROR".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.ERROR_MESSAGE");
                if(nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String value) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Expandable lists are saved unless the manager is already saving. The sync task is cancelled,
     * the service unbound and all three receivers unregistered, matching onStart. The seek bar and
     * title view references are dropped, so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

		if(playlistExpandable) {
			// Make sure we save our playlist before we exit
            if(!Audio299622_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
		}

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected, because bindService
        // had already been called for it.
        if(serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
            serviceBindRequested = false;
		}

        if(stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Checks in order that external storage is mounted, a playlist exists and the position holds
     * an item. Live streams are refused, and so is a ringtone on a device without telephony. Any
     * other item goes to SetRingtoneService with its playlist folder and sound type, and its
     * answer arrives as a broadcast. Each failure shows a toast.
     */
    private void setAsSound(int position, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem selectedItem = null;
                if(playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if(selectedItem != null) {
                    if(selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && RingtoneManager.TYPE_RINGTONE == type) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Call a background service to set the ringtone
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These values are both the permission request codes and the switch keys used in
     * onRequestPermissionsResult and requestStorageAndSet.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Context menu group ids; the item id of each entry carries the list position. The values must
     * stay distinct, because onContextItemSelected dispatches on them.
     */
    private static final byte CONTEXT_MENU_RINGTONE = 1;
    private static final byte CONTEXT_MENU_NOTIFICATION = 2;
    private static final byte CONTEXT_MENU_ALARM = 3;
    private static final byte CONTEXT_MENU_SHARE = 4;
    private static final byte CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private static final byte CONTEXT_MENU_PLAY = 14;
    private static final byte CONTEXT_MENU_RESUME = 15;
    private static final byte CONTEXT_MENU_PAUSE = 16;
    private static final byte CONTEXT_MENU_STOP = 17;
    private static final byte CONTEXT_MENU_RESET_BOOKMARK = 18;
    private static final byte CONTEXT_MENU_DOWNLOAD = 11;
    private static final byte CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final byte CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final byte CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Keys in the named preferences file shared by getRepeatMode, getShuffleMode and their
     * setters.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own preferences, written by savePlaybackState.
     */
    private static final String INTENT_EXTRA_LIST_INDEX = "listIndex";

    private static final String INTENT_EXTRA_PLAYLIST_STATE = "playerState";
    private static final String INTENT_EXTRA_CURRENT_TRACK = "currentTrack";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final byte DIALOG_GETTING_TRACK_INFO = 0x03;
    private static final int DIALOG_SHOW_TRACK_INFO = 0x02;

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing. A pause or stop therefore ends the loop, and updateSeekBar restarts it. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
            public final void run() {
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on every call. It is enabled only while the service plays
     * this list. For a prepared track it gets the duration, position and total time, and the
     * poller is started if the track is playing. A user drag seeks the service only if it is still
     * on this list, but the time label follows the drag in either case.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Activate the correct play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager's current playlist must be set before the SAVE intent starts, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio299622.PlaylistManager.action.SAVE", null, this, Audio299622_PlaylistManager.class);
        serviceIntent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio299622_playlist.json");
        Audio299622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Builds the long-press menu with the position as each item's id. The track info entry needs a
     * non-null item, and the ringtone entry needs telephony. The other entries depend only on
     * their enabled flags. Invalid positions get no menu entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Only build the context menu if the long tap was on a valid item
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            // Create the header
            if(selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // There is a telephony radio on the device
            if(ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, as sent for no valid row, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A Handler built with no arguments is tied to the thread that creates the activity, so
     * runnables posted through it run on the main thread.
     */
    private final Handler uiHandler = new Handler();
}
