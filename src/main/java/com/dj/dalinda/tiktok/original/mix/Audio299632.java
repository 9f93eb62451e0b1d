/*
 * Runs an audio playlist screen with a mini player bar. It drives a bound playback service through
 * start intents and mirrors that service's state in a seek bar, play/pause buttons and
 * shuffle/repeat indicators. The playlist is built directly from string-array resources, or, when
 * expandable, requested from a playlist manager service that loads, expands and saves it and
 * answers through broadcasts handled by PlaylistManagerReceiver. onStart binds the player and
 * registers three receivers, and onStop undoes each of them and exports the playlist, so every
 * binding and registration lives only between those two callbacks. Each row has a context menu: it
 * can set the track as a ringtone, notification or alarm sound after a write-settings and storage
 * permission chain, share it, manage its cached download, or open a track-info dialog that
 * background loaders fill in. Shuffle and repeat choices are stored in a shared preferences file
 * and read back whenever they are needed.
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
import android.support.v4.content.ContextCompat;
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

public class Audio299632 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Starting player type only; onStart replaces playerType with the value read from
     * PodcastPreferences each time the activity becomes visible.
     */
    private static final PlayerType DEFAULT_PLAYER_TYPE = PlayerType.STREAM;

    /**
     * Assigned in onCreate; playTrack, the prev/next handlers and several receivers call
     * getAdapter on it directly, so they may only run after onCreate has set it.
     */
    protected RecyclerView playlistView;
    /**
     * Shared by savePlaylistState, which records the first fully visible row, and
     * refreshPlaylistAdapter, which scrolls back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    // Brings the cache states of the playlist items in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before the task runs: every read of the playlist, the cache service and
         * the player service goes through this reference.
         */
        Audio299632 host;

        /**
         * Walks every playlist item off the main thread and returns Boolean true if any cache
         * entry was changed, so onPostExecute redraws the list only when needed. The loop checks
         * isCancelled before each item, so cancel(true) from onStop ends the walk between items
         * rather than mid-update.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both the playlist and a bound cache service are required; without either, nothing is
            // touched and the result stays false.
            if ((host.playlist != null) && (host.cacheService != null)) {
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean prefetchEnabled = CachePrefs.shouldResumeDownloads();
                int count;
                AudioItem item;
                String path;
                boolean onQueue;
                AudioItem activeItem;
                int i;
                // With the player bound, the walk also reconciles playback marks; without it, the
                // else branch only clears stale downloaded flags.
                if (host.audioService != null) {
                    // onQueue is true only when this activity's playlist is the queue loaded in
                    // the service; if it is not, the current-item updates further down are skipped
                    // because they also require onQueue.
                    onQueue = host.playlist.isSameList(host.audioService.getPlaylist());
                    activeItem = (onQueue) ? host.audioService.getCurrentItem() : AudioItem.empty();
                    count = host.playlist.size();
                    for (i = 0; ((i < count) && (isCancelled() == false)); i++) {
                        item = host.playlist.getItem(i);
                        if (item != null) {
                            path = item.uri;
                            boolean currentItem = item.isSameTrack(activeItem);
                            if (host.cacheService.containsItem(path)) {
                                CacheItem cacheItem = host.cacheService.getItem(path);
                                // A downloaded flag is cleared when caching is turned off or the
                                // cache file for that URI is gone. For example, a file deleted
                                // from storage makes isNotCached return true, and the row then
                                // shows as not downloaded.
                                if ((cacheItem.downloaded == true) && ((cacheEnabled == false) || (isNotCached(path)))) {
                                    host.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With prefetch on, an entry waiting in QUEUED is handed to
                                // download, but only when the item is cacheable and not a live
                                // stream.
                                if ((prefetchEnabled == true) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (item.trackType.isLiveStream() == false)) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((onQueue == false) || (currentItem == false)) {
                                        host.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets its mark from the live player state:
                            // STREAMING or PLAYING depending on isStreaming, or PAUSED when
                            // paused. A stopped player leaves the mark as it is. These setStatus
                            // calls run even when the cache service had no entry for the path.
                            if ((onQueue == true) && (currentItem == true)) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        host.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (host.audioService.isPaused()) {
                                        host.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Same download-flag cleanup as above, for the case where no player service is
                    // bound.
                    count = host.playlist.size();
                    for (i = 0; ((i < count) && (isCancelled() == false)); i++) {
                        item = host.playlist.getItem(i);
                        if (item != null) {
                            path = item.uri;
                            if (host.cacheService.containsItem(path)) {
                                CacheItem cacheItem = host.cacheService.getItem(path);
                                if ((cacheItem.downloaded == true) && ((cacheEnabled == false) || (isNotCached(path)))) {
                                    host.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if ((host.playlist == null) || (host.cacheService == null)) {
                changed = false;
            }
            // Boxed so that onPostExecute can unwrap it through the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread after doInBackground. It calls notifyDataSetChanged only when
         * the task was not cancelled and something changed, so a no-op sync does not redraw every
         * row.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedFlag = (Boolean) result;
            if ((isCancelled() == false) && (changedFlag.booleanValue() == true) && (host.playlistView != null)) {
                RecyclerView.Adapter adapter = host.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Treats a missing cache service, a null or empty URL, and a missing file all as not
         * cached. For example, an empty string gives cached = false, so the method returns true.
         */
        private boolean isNotCached(String urlString) {
            boolean cached = ((host.cacheService != null) && (urlString != null) && (urlString.length() > 0) && ((new File(host.cacheService.getFilePath(urlString))).exists()));
            return !cached;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }


    /**
     * Kept in step with PodcastPreferences by onStart; it starts at DEFAULT_PLAYER_TYPE.
     */
    private PlayerType playerType;

    /**
     * Cancelled and cleared in onStop so that a walk does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Null until cacheConnection connects. While null, the context-menu download and delete
     * actions fall back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The activity's list of tracks. When it matches the service queue on connect, it is replaced
     * by the service's own instance, so both sides then share one current index.
     */
    private Playlist playlist;
    /**
     * Item whose details are being fetched for the track-info dialog; it is saved under
     * "GettingTrackInfo" so the fetch can be restarted after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Last text given to the title view, even when the view was missing. It is saved as
     * "StatusText" and compared with the no_track string when the player stops.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. This starting value remains only until applyToolbarColors finds a
     * toolbar theme or receives an explicit color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when off; applyToolbarColors derives it from the
     * toolbar theme and activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Background of the music controls bar, set only when onToolbarSwatchReady receives a value
     * other than -1.
     */
    private int swatchColor;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * playerBound and bindPending together stop a second bind: onStart binds only when both are
     * false, and onStop clears both after unbinding.
     */
    private boolean playerBound;
    private boolean bindPending;

    /**
     * Static, so its value is shared by every instance of this screen.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * The four menu flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected, so an entry that is hidden cannot act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the share item is forced into the toolbar with its icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blink cycle; each blinker tick shows or hides the current-time label and then
     * flips this value.
     */
    private boolean blinkOn = false;

    private final Handler handler = new Handler();
    /**
     * Makes the current-time label flash while paused. It is started on Paused and stopped on
     * Preparing, Playing and Stopped, where the label is also forced VISIBLE so it is not left
     * hidden mid-cycle.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * isPlaying, so the loop ends by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Set by playerConnection and cleared in onDestroy. onServiceDisconnected leaves it set and
     * clears only playerBound.
     */
    private AudioService audioService;
    /**
     * The three sound request codes double as permission request codes, so
     * onRequestPermissionsResult can map a result back to a sound type. WRITE_SETTINGS_PERMISSION
     * is used only as an activity-result code.
     */
    private static final int RINGTONE_PERMISSION = 0x1;
    private static final int NOTIFICATION_PERMISSION = 0x2;
    private static final int ALARM_PERMISSION = 0x3;
    private static final int WRITE_SETTINGS_PERMISSION = 0x32;
    /**
     * pendingPermissionType and pendingItemIndex hold a sound request while the settings screen or
     * a permission prompt is open. -1 means nothing is pending, and every exit path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * The trackInfo fields hold the text shown by dialog 2. showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, read from its scroll view on save and applied again after
     * the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The loader currently running for dialog 3. It is cancelled when that dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled. onCreate uses it to
     * decide whether the dialog must be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Compared against item URIs by isNewBadHtml. When they are equal, a live stream's info is
     * shown without starting a network load.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource track list needs the playlist manager. It is computed in onCreate and
     * saved, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the playlist and the service are available.
     * Both refreshPlaylistAdapter and onServiceConnected check it and clear it.
     */
    private boolean resumePending;

    private boolean configRetained;

    /**
     * -1 means no accent color has been chosen yet; onCreate then takes the default from
     * ColorNames, whose name the share text falls back on.
     */
    int accentColor = -1;

    /**
     * Refresh menu item, or null before the menu exists or when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made while refreshItem was still null, so onCreateOptionsMenu can
     * start the spinner once the item exists. It is saved across recreation.
     */
    private boolean refreshSpinning;
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * Inflated content of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;

    private int displayRotation = -1;

    /**
     * Receives the player service binding started in onStart or playTrack and brings the
     * activity's view and playlist in line with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect it refreshes the seek bar, resumes blinking if the service is already paused,
        // reconciles the playlists and redraws the shuffle and repeat indicators from stored
        // preferences.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceQueue = audioService.getPlaylist();
                // A non-empty matching service queue is adopted as this activity's playlist so
                // both share one instance. A null or empty queue receives this playlist with
                // autoplay off. A non-empty queue that does not match is left alone, so other
                // playback continues.
                if ((serviceQueue != null) && (serviceQueue.size() != 0)) {
                    if (playlist.isSameList(serviceQueue)) {
                        playlist = serviceQueue;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A resume request from before the binding finished starts the first track now.
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and registers this screen's cache data file name with it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setPendingFile("Audio299632_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The helper reference is dropped together with the binding.
            cacheHelperRef = null;
        }
    };

    private CacheHelper cacheHelperRef;

    public Audio299632() {
        playerType = DEFAULT_PLAYER_TYPE;
        playerBound = false;
        bindPending = false;
    }

    /**
     * Builds the text for sharing a row. For title "Song", artist "A" and album "B" the result is
     * "Song (A, B)"; with only a year "Y" it is "Song (Y)". A shareable URI is appended after a
     * space. Without a title, the bare URI is used without the shareable check. Either way the
     * text is wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));
                trackText = title;
                if ((showArtist) || (showAlbum) || (showYear)) {
                    trackText += " (";
                    if (showArtist) {
                        trackText += artist;
                        if (showAlbum) {
                            trackText += ", ";
                            trackText += album;
                        }
                        if (showYear) {
                            trackText += ", ";
                            trackText += year;
                        }
                    } else {
                        if (showAlbum) {
                            trackText += album;
                            if (showYear) {
                                trackText += ", ";
                                trackText += year;
                            }
                        } else {
                            if (showYear) {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                }
                if (item.hasWebLink()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String returnValue;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                returnValue = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                returnValue = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                returnValue = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return returnValue;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE gives false; a missing manager counts as
     * having telephony. The ringtone entry and the ringtone path depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With -1, active controls take the foreground color of the toolbar theme (kept unchanged if
     * that theme attribute is absent); any other value is used directly. The inactive tint is
     * derived from the theme and the active color. Buttons and time labels get the active tint,
     * and the shuffle and repeat indicators start inactive until their update methods run.
     */
    private void applyToolbarColors(int toolbarColor) {
        ImageView imageView;
        TextView textView;
        if (toolbarColor == -1) {
            int toolbarID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarID != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarID));
            }
        } else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        int toolbarID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarID != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarID), activeColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * True when this screen's playlist matches the service queue, whether or not sound is playing.
     * Most controls and receivers check this before acting on the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist())));
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible) plus, when a playlist
     * exists, its player state name and current index to the activity's private preferences.
     * commit writes synchronously, so the values are stored before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = -1;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * On API 23 and later this asks Settings.System.canWrite; earlier versions grant the right at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
        return canWrite;
    }

    /**
     * First step of the sound-setting chain. It records the request and asks for confirmation. A
     * positive answer opens the system write-settings screen for this package with
     * WRITE_SETTINGS_PERMISSION, and onActivityResult resumes from there. Any other answer or a
     * cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int permissionType, int pendingIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = pendingIndex;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dj.dalinda.tiktok.original.mix"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Second step: checks the storage permission. If it is granted, the sound is set immediately
     * and the pending pair cleared. If not, the system is asked directly, using permissionType as
     * the request code, or a rationale dialog is shown first when the platform says one is needed.
     */
    private void setWithPermission(int permissionType, int pendingIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = pendingIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!showRationale) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            } else {
                // The listener reads pendingPermissionType rather than the parameter because it
                // runs later, when the user answers the dialog.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio299632.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick,
                        onCancel);
            }
        } else {
            // Maps each request code to its RingtoneManager type; unknown codes do nothing but
            // still clear the pending state below.
            switch (permissionType) {
                case RINGTONE_PERMISSION:
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION:
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION:
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows a dialog with the given message and listeners. The same onClick instance is handed to
     * the builder twice, so it must branch on the which value; both callers clear pending state
     * for anything but BUTTON_POSITIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Final step of the sound-setting chain. It rejects unmounted external storage, a missing
     * playlist, an invalid index, a live stream, and a ringtone request on a device without
     * telephony, each with a toast. Otherwise it starts SetRingtoneService with the item, the
     * playlist folder and the sound type.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.getItem(itemIndex);
            }
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText before touching the view, so the text is saved even while the
     * view is missing. The view is looked up lazily because onStop and playTrack null the cached
     * reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the total-time label lazily and leaves the text unset if the layout has no such
     * view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up lazily; the blinker also reads currentTimeView, so it starts working once this has
     * run.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, then scrolls
     * to the row saved by savePlaylistState. A pending resume plays track 0 if the service is
     * stopped, or if it is paused on another playlist; a playing service is left alone. The flag
     * is cleared only when both playlist and service exist, so onServiceConnected can still act on
     * it.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio299632));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (resumePending == true) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isPlaylistPlaying = playlist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!isPlaylistPlaying) {
                            playTrack(0);
                        }
                    }
                    resumePending = false;
                }
            }
        }
    }

    /**
     * Sets the playlist's current index, then looks the item up through the adapter, so trackIndex
     * must be in the adapter's range. With a service present, the service gets the playlist and a
     * play intent carrying TRACK_INDEX. Without a service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem playlistItem = (playlistAdapter != null) ? playlistAdapter.getItem(trackIndex)
                : null;
        if (playlistItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch the
                // now-playing text from the service again.
                trackTitleView = null;
                // A service reference without a live binding, for example after a disconnect, is
                // bound again; otherwise the seek bar is refreshed immediately.
                if (playerBound == false) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again on every call because onStop clears it. The bar is enabled only
     * when this playlist is the service queue. Its maximum is the track duration, a position of -1
     * shows 0:00, and polling starts only while playing. The title is fetched only when the cached
     * view was cleared.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int trackDuration = audioService.getDuration();
                    seekBar.setMax(trackDuration);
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only on user drags, and only while this playlist is still the
                // service queue; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Callback target of the stream loader, which may call it from another thread, so all view work
     * is posted to the main handler. The loader references are cleared at once. The progress
     * dialog 3 is removed and dialog 2 shown. Artist, album and year are always blanked here, so
     * those sections are hidden.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A real result adds the song title under the item title: item "X" and song
                    // "Y" give "X", two line separators, then "Y". A missing or empty result uses
                    // the item title and an empty status block.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (result.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block stacks online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line, from the loader's result
                        // fields.
                        trackInfoShoutcast = ((result.streamStatus != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + eol + getString(R.string.metadata_current_listeners, new Object[]{result.currentListeners, result.uniqueListeners}) + eol + getString(R.string.metadata_peak_listeners, new Object[]{result.peakListeners}) + eol + getString(R.string.metadata_max_listeners, new Object[]{result.maxListeners}) + eol + getString(R.string.metadata_bitrate, new Object[]{result.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the running info loader; called by the track-info helpers when their result arrives.
     */
    void finishTrackInfoRequest() {
        trackInfoLoader = null;
    }

    /**
     * Resets the info dialog's scroll offset, so newly shown info starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the item whose info was being fetched.
     */
    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /**
     * When the service is playing this playlist (showPause true), the play button is hidden and
     * pause shown; in every other case the reverse, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if ((playing && isCurrentPlaylistPlaying())) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to active. Any other mode restores the shuffle drawable and
     * the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only by tint; in ALL_TRACKS the later SRC_IN filter is the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE, and on the service
     * queue. The queue is reshuffled only when its order differs from the activity's, so a shared
     * instance is not shuffled twice. The mode is stored under "PLAYLIST_MODE", where
     * getShuffleMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceQueue = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = shuffleMode;
            boolean queuesMatch = (playlist != null) ? serviceQueue.hasSameOrder(playlist) : false;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (queuesMatch == false)) {
                serviceQueue.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences pref = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the service and then the playlist, and stores it under "REPEAT_MODE";
     * getRepeatMode treats that stored value as the authority.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences pref = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL when the key is missing. An
     * unrecognised stored name makes valueOf throw IllegalArgumentException. The playlist, service
     * and SEQUENTIAL fallbacks apply only when no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default for a missing key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * If the menu item exists, the helper is called on it and the spin-pending flag cleared.
     * Otherwise refreshSpinning is set so onCreateOptionsMenu can start the spinner once the item
     * is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears refreshSpinning, so a request made before the menu existed is dropped as well.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Hands the playlist to the manager through its static setter before starting the SAVE action,
     * because the intent carries only the file name.
     */
    private void exportPlaylist() {
        Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.action.SAVE", null, this,
                Audio299632_PlaylistManager.class);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio299632_playlist.json");
        Audio299632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist description carrying the id, the current modes and this class
     * name, then passes the resource array ids. The manager builds the tracks from those arrays
     * and saves the result afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio299632_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio299632/playlist_782428_697570_299632";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio299632_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio299632_track_files);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio299632_track_titles);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio299632_track_descriptions);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio299632_track_types);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio299632_playlist.json");
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAge as MAX_AGE_MILLISECS. The
     * receiver handles PLAYLIST_LOADED by adopting the list and PLAYLIST_NOT_LOADED by expanding
     * from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.action.LOAD", null, this,
                Audio299632_PlaylistManager.class);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio299632_playlist.json");
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True for any non-null string that differs from lastBadHtml, so a null lastBadHtml makes
     * every non-null URI count as new.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && (html.equals(lastBadHtml) == false));
    }

    // Hands a loaded playlist to the service, keeping the service on the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service queue is not identical to the activity's playlist but matches the new
        // one, the current index is carried over: the queue's own index is kept when it still
        // points at the service's current item, and otherwise that item is searched for in the new
        // list, first by equality and then by URI. A queue that does not match causes an early
        // return, so other playback keeps its queue.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.isLoggingEnabled();
                if (queue.isIdentical(playlist) == false) {
                    if (queue.isSameList(newPlaylist) == false) {
                        return;
                    }
                    int currentIndex = queue.getCurrentIndex();
                    // For example, if the queue's index is 3 but the service is playing a URI
                    // found at position 5 of the new list, the new list's current index becomes 5.
                    if ((currentIndex == -1) || (AudioItem.areSameTrack(queue.getItem(currentIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playback state before it replaces the queue.
                // A null queue skips all reconciliation and just receives the list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Return from the system write-settings screen. If the right is now granted and a request is
     * pending, the chain continues with the storage check; otherwise the pending pair is
     * discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    setWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the mini-player buttons. Play, pause and stop require a service reference; prev
     * and next fall back to moving the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                // Play hands the whole playlist to the service and starts at its current index, or
                // at 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service is playing another list, prev only moves this playlist's cursor
                // and redraws the rows, without starting playback.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Same split as prev: the service advances only its own queue, otherwise the local
                // cursor moves with MANUAL as the reason.
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between the two shuffle modes using the stored value as the current
                // state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions, such as -1 for a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int itemPosition) {
        if (itemPosition >= 0) {
            playTrack(itemPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the row index, which
     * onContextItemSelected reads back. The info entry (group 6) is added only for a non-null
     * item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if ((playlist != null) && (playlist.isValidIndex(itemPosition))) {
            AudioItem audioItem = playlist.getItem(itemPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                int groupId = 6;
                menu.add(groupId, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes on the group id, reading the row index from the item id. An item id of -1 and any
     * unknown group go to the superclass. Every recognised group returns true even when its guard
     * stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupID = item.getGroupId();
            switch (groupID) {
                // The sound entries check the write-settings right first and the storage
                // permission only after it, because setWithPermission covers only storage.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(RINGTONE_PERMISSION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(NOTIFICATION_PERMISSION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(ALARM_PERMISSION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION, itemIndex);
                        }
                    }
                    break;
                // Shares the row's text through ACTION_SEND. If the text is empty, a sentence
                // naming the accent color is shared instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String shareText = buildTrackText(audioItem);
                                if (shareText.length() == 0) {
                                    String color = ColorNames.getName(this, accentColor);
                                    shareText = getString(R.string.listening_to, color);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the matching
                // loader when that dialog is shown.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, 11 with autoplay and 12
                // without. A bound cache service is called directly; otherwise the DOWNLOAD action
                // is sent as an intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.trackType.isLiveStream() == false)) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.trackType.isLiveStream() == false)) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the
                // service queue, so other rows cannot stop unrelated playback.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaylistPlaying = playlist.isSameList(audioService.getPlaylist());
                        boolean isSelectedTrack = isPlaylistPlaying && playlist.isCurrentIndex(itemIndex);
                        if ((isPlaylistPlaying) && (isSelectedTrack)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaylistPlaying = playlist.isSameList(audioService.getPlaylist());
                        boolean isSelectedTrack = isPlaylistPlaying && playlist.isCurrentIndex(itemIndex);
                        if ((isPlaylistPlaying) && (isSelectedTrack)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart seeks the current track to 0 and resets its cached progress. For any
                // other row only the cached progress is reset, which needs a cache service. The
                // rows are redrawn when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        boolean isPlaylistPlaying = playlist.isSameList(audioService.getPlaylist());
                        boolean isSelectedTrack = isPlaylistPlaying && playlist.isCurrentIndex(itemIndex);
                        if ((isPlaylistPlaying) && (isSelectedTrack)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached audio through the bound service, or through a DELETE intent
                // when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list and
     * layout manager exist before any adapter refresh, and saved state is restored before choosing
     * how to get the playlist. If the manager is not already loading, an expandable list is
     * requested from it and a plain one is built from resources. If it is loading, the screen
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio299632_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }
        boolean pendingTrackInfoUpdate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item or a visible info dialog both count as a pending info update,
            // which changes the load age below.
            if (pendingTrackItem != null) {
                pendingTrackInfoUpdate = true;
            } else {
                pendingTrackInfoUpdate = showingTrackInfo;
            }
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every create, so a saved resume request is never carried over.
        resumePending = false;
        if (Audio299632_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio299632_track_types,
                    R.array.Audio299632_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000); 0 is passed instead while the info
                // dialog is showing or pending.
                long maxAge = 86400000;
                if ((showingTrackInfo) || (pendingTrackInfoUpdate)) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio299632/playlist_782428_697570_299632";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio299632_track_files,
                        R.array.Audio299632_track_titles, R.array.Audio299632_track_descriptions,
                        R.array.Audio299632_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is still loading, the expandable flag is recomputed only on a
            // fresh start, because otherwise it was restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio299632_track_types,
                        R.array.Audio299632_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio299632_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies theme colors now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * A swatch of -1 leaves the controls background untouched. The accent color goes through
     * applyToolbarColors, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * The refresh item is kept only when needRefreshAction is set; a spinner requested before the
     * menu existed is started here once refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean keepShowing = super.onCreateOptionsMenu(inflater, menu, false);
        return keepShowing;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so changes made from the toolbar indicators show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemID = -1;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemID = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatMenuItemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(repeatMenuItemID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        boolean show = super.onPrepareOptionsMenu(menu);
        return show;
    }

    /**
     * Share prefers the service's now-playing text (ignoring the no_track text) plus a shareable
     * URI. Otherwise it uses the playlist's current item, and as a last resort the accent color
     * sentence. The shuffle cases leave selected false, so those items are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getTrackTitle();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (nowPlaying.equals(
                            getString(R.string.no_track)) == false)) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasWebLink())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildTrackText(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    String color = ColorNames.getName(this, accentColor);
                    shareText = getString(R.string.listening_to, color);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                selected = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
            case R.id.refresh:
                // The row position and player state are saved before expanding, so the list can
                // scroll back once the new playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                selected = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                selected = true;
                break;
        }
        return (selected || super.onOptionsItemSelected(item));
    }

    /**
     * Result of the storage request made in setWithPermission. The request code selects the sound
     * type and pendingItemIndex the row. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        Object retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors the keys read in onCreate. The info dialog's scroll offset is taken from its live
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player with the START action unless a binding exists or is pending. Each receiver
     * is registered only if its field is null, and onStop nulls the fields after unregistering, so
     * registrations stay paired. The seek bar is refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((playerBound == false) && (bindPending == false)) {
            bindPending = true;
            Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, AudioService.RECEIVER_PERMISSION, null);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, AudioService.RECEIVER_PERMISSION, null);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter, AudioService.RECEIVER_PERMISSION, null);
            }
        }
        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed here. If the manager's last status is EXPANDED the
     * list is expanded again; if it is SAVED, the saved file is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio299632_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Exports an expandable playlist unless a save is already running. It then cancels the cache
     * walk, unbinds the player and unregisters the receivers. The cached title and seek bar views
     * are dropped so the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (Audio299632_PlaylistManager.isSaving(this) == false)) {
            exportPlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (playerBound || bindPending) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info loader still running so its callback cannot post into a destroyed activity,
     * drops the service reference and stops the blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
    }

    /**
     * Installs the audio_main layout that onCreate's view lookups rely on.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio299632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the possible parent activity class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(
                R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Asks the shared static helper whether a parent screen can be reached, using the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = activityHelper.isReachable(this, "material");
        return reachable;
    }

    /**
     * Dialog 2 shows track info built from the audio_track_info layout and kept in trackInfoView.
     * Both its button and its cancel path clear showingTrackInfo so the dialog is not rebuilt
     * after rotation. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * loader and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog = null;
        switch (dialogID) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(dialogID);
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section with empty text has its
     * heading, line and text hidden. Dialog 3 starts a loader every time it is shown, chosen by
     * item type, and with no pending item it removes itself.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        if (dialogID == 2) {
            if ((showingTrackInfo == true) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until the view has laid out the new
                        // description, so the saved offset is restored after rotation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (dialogID == 3) {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the HTML load and shows
                        // an empty result straight away.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            HtmlLoadTask.DownloadListener htmlListener = new TrackInfoDownloadListener(this, audioItem);
                            HtmlLoadTask htmlTask = new HtmlLoadTask(htmlListener);
                            trackInfoLoader = htmlTask;
                            htmlTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoListener delegate = new TrackInfoLoadedListener(this, audioItem);
                        // Assets are opened from the playlist folder when one is set: folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3". If openFd fails, the loader
                        // references are cleared and an empty result is shown, so the progress
                        // dialog does not stay up.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(delegate);
                            trackInfoLoader = assetTask;
                            try {
                                String assetPath = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && ("".equals(folder) == false)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                AssetFileDescriptor[] params = {fd};
                                assetTask.execute(params);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoShowRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Any other item is loaded by URI through RemoteInfoTask, which
                            // reports back through the same delegate.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(delegate);
                            trackInfoLoader = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after restoring without one, the progress
                    // dialog is removed and a toast shown on the next message loop pass.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedRunnable(this));
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                "com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded lists replace the activity's
     * playlist, NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is swapped: the service counts as playing this list
                // if it has no queue or its queue matches the old list, and only then is the new
                // list handed over below.
                boolean isPlaylistPlaying = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameList(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio299632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored shuffle and repeat modes are applied to the incoming list before
                    // it reaches the service, so the user's choice outlasts a reload.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    exportPlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else {
                // No usable saved list, so the playlist is built from the resource arrays instead.
                if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same adoption as for a loaded list, without exporting it; the spinner stops
                    // whether or not a list arrived.
                    boolean isPlaylistPlaying = ((audioService != null) && ((audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSameList(playlist))));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist expandedPlaylist = Audio299632_PlaylistManager.getCurrentPlaylist();
                    if (expandedPlaylist != null) {
                        playlist = expandedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistAdapter();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (isPlaylistPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                        }
                    }
                    stopRefreshAnimation();
                } else {
                    if ("com.dj.dalinda.tiktok.original.mix.Audio299632.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // The status string is parsed with valueOf, so a name outside
                        // PlaylistStatus would throw; only ERROR_EXPANDING has an effect.
                        String statusStr = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS");
                        if (statusStr != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the mini player from service broadcasts, but only while this playlist is the service
     * queue, so playback started from another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((isCurrentPlaylistPlaying())) {
                if ("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.STATE");
                    intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or unknown, so the service must
                    // always send a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking with
                        // the label forced visible, and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts the time label flashing.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the position and buttons and stops blinking. It clears
                        // the title unless the title already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }
                    // Every state change redraws the rows so their per-track playback marks follow
                    // the service.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Position broadcasts are ignored until a seek bar has been looked up.
                    if ("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    } else {
                        // Empty text becomes the no_track string. While the service is stopped,
                        // any other text is blanked unless the title already shows no_track.
                        if ("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String nowPlayingText = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.NOW_PLAYING_TEXT");
                            String title = "";
                            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                                title = getString(R.string.no_track);
                            } else {
                                title = nowPlayingText;
                                if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                        && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                    title = "";
                                }
                            }
                            setTrackTitle(title);
                        } else if ("com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED".equals(action)) {

                        } else if ("com.dj.dalinda.tiktok.original.mix.broadcast.ERROR".equals(action)) {
                            // Service errors replace the track title with the message, when one is
                            // supplied.
                            String errorMessage = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }
}
