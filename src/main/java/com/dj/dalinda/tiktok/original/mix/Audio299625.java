/*
 * Shows one audio playlist in a list with a bar of playback controls, and drives playback through
 * a bound AudioService that owns the actual player. The playlist is either built at once from
 * resource arrays or, when those arrays need expanding, loaded, expanded and saved as a JSON file
 * by Audio299625_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences and pushed to
 * both the local playlist and the service's playlist, so the two stay in step. A per-row context
 * menu sets a track as ringtone, notification or alarm sound through a permission chain (system
 * write-settings first, then storage), shares it, manages cached downloads, or opens a track-info
 * dialog filled by background loader tasks. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so each visible period
 * pairs one bind with one unbind.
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
 * The playlist adapter calls back into this activity through onItemClick and
 * onCreateItemContextMenu with row positions, and the control buttons report through onClick; all
 * three paths end in the same playTrackAt, service intents or mode setters below.
 */
public class Audio299625 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Name of the shared-preferences file that holds the shuffle mode under "PLAYLIST_MODE" and
     * the repeat mode under "REPEAT_MODE"; it is separate from getPreferences(MODE_PRIVATE), which
     * holds the list scroll position and playback state.
     */
    private static final String PREF_FAVORITE_TRACKS = "com.dj.dalinda.tiktok.original.mix.AudioActivity";
    private static boolean firstLaunch = true;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the three codes below so the two callbacks cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes serve both as pendingRequestCode values and as runtime-permission request
     * codes, and requestStoragePermission and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * -1 means not yet chosen; onCreate replaces it with ColorNames.getDefault, and the share
     * actions use its name as fallback text when no track text could be built.
     */
    int themeStyle = -1;
    private int swatchColor;
    /**
     * Action (one of the REQUEST_WRITE_* codes) and playlist row waiting for a permission answer;
     * -1 in both means nothing is pending, and every deny, cancel or completed path resets them to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Activity's copy of the playlist; it can be replaced by the service's own instance when both
     * hold the same list, or by the manager's loaded or expanded list.
     */
    private Playlist playlist;

    /**
     * When true, the next refreshPlaylistList or service connection starts the first track and
     * then clears the flag; onCreate sets it false.
     */
    private boolean needsPlaylistRefresh;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Assumed present in the layout: onCreate and several handlers call recyclerView methods
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar so they are
     * looked up again after the activity returns.
     */
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Records that the refresh spinner should appear once the options menu exists, because
     * showRefreshMenuItem can run before onCreateOptionsMenu; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable, so fixed
     * playlists never show it.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is created, and null again when the refresh item is removed; show and
     * hide helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Starting values only; applyThemeColors overwrites both from the toolbar theme or the swatch
     * color before they are used for tinting.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    private AudioService audioService;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
     * as bindService is called; onStart checks both to avoid a second bind, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for each context-menu entry and for the share action bar item;
     * onCreateItemContextMenu and onContextItemSelected both check them, so disabling one hides
     * and ignores that entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text put in the title view; it is kept even when the view is missing, saved in instance
     * state and shown again in onCreate.
     */
    private String statusText;
    private boolean blinkOn = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track-info results, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time view between visible and invisible, so while the timer runs
     * (started on the Paused state, stopped on Preparing, Playing, Stopped and in onDestroy) the
     * time blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Overwritten in onCreate with the display's current rotation when a display is available.
     */
    private int screenRotation = 0xffffffff;

    private CacheHelper cacheHelper;
    /**
     * Set when cacheConnection connects; context-menu download, cancel, reset and delete actions
     * use it directly when present and fall back to intents to AudioCacheService otherwise.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the inflated track-info dialog layout, kept so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings are what the track-info dialog displays; they are all saved in
     * onSaveInstanceState and read back in onCreate so the dialog can be refilled after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is active, and saved so
     * a restored activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Compared by hasHtmlChanged with a live-stream URI; a URI equal to it skips the page download
     * and shows the info with an empty result.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Running loader, kept so cancelling the progress dialog or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoLoaderTask;

    /**
     * Whether the playlist resources need expanding by the manager service; it selects the loading
     * path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio299625_activity_title);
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
     * The audio_main layout must contain the recycler, the music_controls stub and the content-ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "audio_event" by lower-casing the type name and appending the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs in this order: inflate the control bar, wire the buttons, set up the list, restore
     * track-info and UI state, pick how the playlist is obtained, then record rotation and tint
     * the controls. Buttons are wired before the playlist exists, so every click handler must cope
     * with a null playlist or service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio299625_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated view keeps the id from its own layout instead of taking one from
        // the stub; onToolbarSwatchReady later finds it by R.id.music_controls.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields may already hold views, so a lookup happens only when they are null; each
        // button is null-checked because the layout may leave it out.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a value already set and falls back to the default theme style otherwise.
        if (themeStyle == -1) {
            themeStyle = ColorNames.getDefault(this);
        }

        // Local flag that also turns true when a fetch was in progress (trackInfoItem restored),
        // while the field keeps only the saved dialog flag; the local value decides the playlist
        // age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // Every key read here must match the key written in onSaveInstanceState, including the
            // spelling of the HTML key.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title straight into the control bar so it does not stay blank until
            // the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;
        // When the manager is not already loading, this activity starts the work itself; otherwise
        // a load begun before recreation is still running and its broadcast will deliver the
        // playlist.
        if (!Audio299625_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track-types and track-files arrays; an expandable
            // list must go through the manager service, a plain one is built here synchronously.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio299625_track_types,
                R.array.Audio299625_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Saved playlists older than one day are reloaded, unless track info is being restored
                long maxAgeMilliseconds = 86400000L;
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAgeMilliseconds = 0L;
                }

                // The manager loads asynchronously; PlaylistManagerReceiver gets PLAYLIST_LOADED
                // with the list or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
                startPlaylistManagerAge(maxAgeMilliseconds);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is set in expandPlaylist; keep the two in step so both paths
                // describe the same playlist.
                expander.id = "Audio299625/playlist_782428_697570_299625";
                final Playlist.PlaylistExpander configured = expander.withResources(
                    this,
                    R.array.Audio299625_track_files,
                    R.array.Audio299625_track_titles,
                    R.array.Audio299625_track_descriptions,
                    R.array.Audio299625_track_types
                );
                // The new playlist takes the stored shuffle and repeat modes so it starts in the
                // state the indicators will show.
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.className = getClass().getName();
                playlist = configured.build();
                // playlist is set before this call because refreshPlaylistList hands it to the
                // adapter.
                refreshPlaylistList();
            }
        } else {
            // On a fresh launch expandability is recomputed; after recreation the value restored
            // from the saved state is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio299625_track_types,
                    R.array.Audio299625_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows the spinner, or records that it should appear
            // once the menu exists.
            if (Audio299625_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // getDefaultDisplay can return null, so screenRotation keeps its initial value in that
        // case.
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // later calls it again with a concrete foreground color.
        applyThemeColors(-1);
    }

    /**
     * Overridden with an empty body, so nothing runs here when the user leaves through the home
     * key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Candidate parent activity classes come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * The share item is forced into the action bar when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and if showRefreshMenuItem ran before the
     * menu existed, startProgressWhenReady makes the spinner appear now; without the refresh item,
     * refreshMenuItem is null so later show and hide calls leave the menu alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each case that sets handled keeps the event from the base class; the shuffle cases leave
     * handled false, so the base class also receives them after the mode is changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;

                // Always answers with the no-current-track message; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat changes are accepted only when a playlist exists; without one the item falls
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;
            }

            case R.id.refresh: {
                handled = true;

                // Saves scroll position and playback state before the manager rebuilds the list,
                // so refreshPlaylistList can scroll back afterwards.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                handled = true;

                String shareText = "";

                // Text is chosen in priority order: the service's prepared track title unless it
                // is the no-track placeholder, plus a web link when the item has one; else the
                // local playlist's current item; else a generic line naming the theme style.
                if ((audioService != null) && audioService.isPrepared()) {
                    final String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    // Only reached when the service is missing or not prepared; a current index of
                    // -1 means nothing is selected and leaves the text empty.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        ColorNames.getName(this, themeStyle));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                break;
            }

            case R.id.stop: {
                handled = true;

                if (audioService != null) {
                    // The stop request goes through startService with the service's own action
                    // string and class, as all playback commands here do.
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }

                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    /**
     * Checks the submenu item that matches the stored mode; the default branches map any other
     * value to the off item, so exactly one item per submenu is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int itemId;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    default:
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }

                final MenuItem shuffleModeItem = shuffleModeMenu.findItem(itemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int itemId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem repeatModeItem = repeatModeMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter can report for rows no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band, 1999)"; a
     * web link then appends a space and the URI. An item without a title falls back to its URI,
     * and a null item gives an empty string, which is still wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, and the parts are joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                nowPlayingText = trackTitle;
                if (item.hasWebLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                final String trackUri = item.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The result is always the formatted listening_to string, never the bare text.
        return (getString(R.string.listening_to, nowPlayingText));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands the whole playlist to the service and starts at the local current
                // index, or 0 when there is no playlist; PLAYER_TYPE is always 0 here.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Resetting resumePosition makes the service start the track from the
                    // beginning instead of a remembered offset.
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", (playlist != null)?playlist.getCurrentIndex():0);
                    intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track; otherwise only the local index moves and the list redraws, with no
                // playback started.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the advance reason so the playlist can tell a button
                        // press from an automatic advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows which one is now active.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                // with its own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }

        }
    }

    /**
     * SEQUENTIAL restores the plain icon and dims it; SHUFFLE only retints the current icon with
     * the accent color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is updated and reshuffled first, then the service's playlist, then the
     * indicator and the stored preference, so the next getShuffleMode returns the new mode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // The service list is reshuffled only when hasSameOrder reports that its order differs
            // from the local playlist, which avoids reshuffling a list that already matches the
            // local order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;
                if (playlist != null) {
                    sameList = audioServicePlaylist.hasSameOrder(playlist);
                }

                if (!sameList) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences preferences = getSharedPreferences(PREF_FAVORITE_TRACKS, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in accent color, and
     * ALL_TRACKS the plain icon in accent color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so a track that ends next already follows the new mode; the local
     * playlist, indicator and stored preference follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = getSharedPreferences(PREF_FAVORITE_TRACKS, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast is created and reused, so quick repeated taps replace its text instead of queuing
     * several toasts.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when the device has a phone radio, matching the
            // check setAsRingtone applies later.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist row and the group id selects the action; a row id of -1
     * goes to the base class. Every matched group reports handled, and unknown groups go to the
     * base class through the default branch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two grants: if the app may already write system
                        // settings it goes straight to the storage-permission step, otherwise the
                        // write-settings dialog runs first and onActivityResult continues the
                        // chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_ALARM, position);
                        }
                    }
                    break;

                case 4:
                    // The share text is built for the chosen row, not for whatever the service is
                    // playing.
                    if (shareMenuEnabled) {
                        Intent sharingIntent;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        ColorNames.getName(this, themeStyle));
                                }
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sharingIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sharingIntent = null;
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                // Storing the item before showDialog(3) matters: onPrepareDialog for the progress
                // dialog reads trackInfoItem to start the matching loader.
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        // Downloads are offered only for downloadable, non-live items; group 11
                        // asks for autoplay after the download, group 12 does not.
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", selectedItem.uri);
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
                        final AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                                // This break leaves the switch, so the intent fallback below runs
                                // only when no cache service is bound.
                                break;
                            }

                            final Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                    // Pause is sent only when the service holds this same list and the chosen row
                    // is its current track; other rows are ignored.
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Resets playback progress to 0: for the service's current track it also seeks to
                // the start, and for other rows only the cache record is changed, which needs the
                // cache service; the list redraws only when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(selectedItem.uri);
                                // As in group 12, the delete intent is sent only when no cache
                                // service is bound.
                                break;
                            }

                            final Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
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

        return (handled);
    }

    /**
     * Maps the three RingtoneManager types to display labels; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        String ringtoneTypeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return (ringtoneTypeLabel);
    }

    /**
     * With -1, accentColor comes from the primary text color of the toolbar theme and stays
     * unchanged when no such theme exists; any other value is used as is. dimColor is derived from
     * accentColor, or equals it without a toolbar theme. Shuffle and repeat are dimmed here, and
     * the indicator updaters retint them by mode later.
     */
    private void applyThemeColors(int customWindowColor) {
        if (customWindowColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            accentColor = customWindowColor;
        }

        dimColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and for the ringtone type a phone radio. Each failure shows its own toast; success
     * hands item, playlist folder and type to SetRingtoneService.
     */
    private void setAsRingtone(final int position, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending fields are set first so dialog callbacks and onRequestPermissionsResult know
     * which action and row to finish. Without the grant, either a rationale dialog or a direct
     * request follows, using the action code as request code; with it, the sound is set at once
     * and the pending state is cleared.
     */
    private void requestStoragePermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackPosition = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String permissionDialogMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionDialogMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the pending field rather than the parameter; both hold
                                    // the same code unless another request replaced it before the
                                    // user tapped.
                                    ActivityCompat.requestPermissions(Audio299625.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;

                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // The action code selects the RingtoneManager type: ringtone, notification or alarm;
            // any other code does nothing.
            switch (type) {
                case REQUEST_WRITE_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Shows an explanation first; the positive button opens the system screen for changing system
     * settings for this package, whose result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS, so the pending values must survive until then.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackPosition = position;

        final String permissionMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionMessage,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dj.dalinda.tiktok.original.mix"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;

                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
            }
        );
    }

    /**
     * Only the first grant result is checked, since one permission is requested; the pending
     * fields are cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_WRITE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_WRITE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelling by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before API 23 no special grant exists, so the answer is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return (canWriteSettings);
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as available.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            available = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return (available);
    }

    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            // A ProgressBar in place of the item's action view makes the refresh item spin until
            // hideRefreshMenuItem clears it.
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            // The menu is not created yet; show progress once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears startProgressWhenReady, so a spinner request made before the menu existed will
     * not show later.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The manager is seeded with a playlist that carries this list's id, current modes and
     * activity class, and the intent carries the resource array ids, file name and a request to
     * save after expanding. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * the spinner shows until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio299625_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio299625/playlist_782428_697570_299625";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio299625_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio299625_track_files);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio299625_track_titles);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio299625_track_descriptions);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio299625_track_types);
        // The same file name is used by LOAD and SAVE, so an expanded list saved here is what the
        // next load reads.
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio299625_playlist.json");
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenuItem();
    }

    /**
     * The intent carries only the file name, so the playlist to save is passed through the
     * manager's static setter just before the SAVE request is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.action.SAVE",
            null,
            this,
            Audio299625_PlaylistManager.class);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio299625_playlist.json");
        Audio299625_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so list state
     * is kept. It then scrolls to the row stored by savePlaybackState, 0 when none was stored.
     */
    private void refreshPlaylistList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio299625));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int visibleTracks = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(visibleTracks);
                }
            }

            // With a pending refresh, the first track starts when the service is stopped, or
            // paused on a different list; a paused service on this same list is left alone.
            if (needsPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * The local index moves even without a service, but playback starts only when the adapter has
     * an item at that row and the service is present.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service again.
            trackTitleView = null;

            // Binding with the same play intent covers the case where the service is not yet
            // connected; once bound, only the seek bar needs refreshing.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file, passing the largest age in milliseconds
     * that the caller will accept.
     */
    private void startPlaylistManagerAge(final long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.action.LOAD",
            null,
            this,
            Audio299625_PlaylistManager.class);

        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio299625_playlist.json");
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    void finishTrackInfoRequest() {
        trackInfoLoaderTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        trackInfoItem = null;
    }

    /**
     * Can be called off the main thread, so it clears the loader and pending item at once and
     * posts the dialog work to handler. Example: title "Radio" with current song "Hit" gives a
     * dialog title of "Radio", two line separators and "Hit". A non-empty result also fills the
     * stream status block with online or offline, listener counts and bitrate; an empty one leaves
     * that block empty and hidden.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoLoaderTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed rather than dismissed so it is created
                    // afresh for the next request.
                    removeDialog(3);

                    if ((result != null) && (result != DownloadResult.empty())) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (result.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = ((result.streamStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; null is false. onPrepareDialog uses
     * it to choose between downloading the stream page and showing an empty result.
     */
    private boolean hasHtmlChanged(final String htmlString) {
        boolean hasChanged = false;
        if ((htmlString != null) && !htmlString.equals(lastBadHtml)) {
            hasChanged = true;
        }

        return (hasChanged);
    }

    /**
     * True only when both service and local playlist exist and isSameList matches them; many
     * controls act on the service only in this case.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isSamePlaylist = false;

        if ((audioService != null) && (playlist != null)) {
            isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
        }

        return (isSamePlaylist);
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service instance, so this works only for a
            // service in the same process.
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setPendingFile("Audio299625_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * On connect, the seek bar is refreshed and blinking starts if the service is paused. An empty
     * service receives the local playlist; a service holding the same list has its instance
     * adopted, so index and shuffle order are shared by both sides and the adapter is pointed at
     * it. A service holding a different list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameList(serviceList)) {
                    playlist = serviceList;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A refresh requested before the service connected starts the first track now.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The bar is enabled only when the service is playing this playlist. A prepared track sets max
     * to its duration and progress to the position, with "0:00" shown when the service reports -1;
     * the ticker is scheduled only while playing. The listener seeks the service only when it
     * still plays this list, but the time text follows the drag either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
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

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormat.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updateControlsVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback runs and the
     * service is on this playlist.
     */
    private void updateControlsVisibility(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();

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
     * statusText is updated even when the view is missing, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Reschedules itself every second only while the service is playing, so it stops on pause or
     * stop; updateSeekBar starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * playback state; it reads the activity field, which must be set before execute. It returns a
     * Boolean telling onPostExecute whether the list must redraw, and checks isCancelled for each
     * track so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio299625 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isSyncRequired;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When the storage check is false, foundAudio stays false, so every record marked
                // downloaded is marked not downloaded.
                final boolean keepCached = CachePrefs.isStorageAvailable();
                final boolean autoDownload = CachePrefs.shouldResumeDownloads();

                if (activity.audioService != null) {
                    final boolean isSamePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // For a different list, an empty item is compared instead, so no track counts
                    // as current.
                    final AudioItem currentItem = isSamePlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    final int size = activity.playlist.size();
                    isSyncRequired = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            final boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.containsItem(trackUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                                if (cacheItem.downloaded) {
                                    boolean foundAudio = false;
                                    if (keepCached && (activity.audioCacheService != null) &&
                                        (trackUri != null) && (trackUri.length() > 0)) {
                                        foundAudio = new File(activity.audioCacheService.getFilePath(trackUri)).exists();
                                    }

                                    if (!foundAudio) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        isSyncRequired = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-resume on, QUEUED items that can be downloaded are
                                // started again; otherwise records left in PLAYING or STREAMING
                                // are set to STOPPED unless they belong to the service's current
                                // track in this list.
                                if ((autoDownload && (cacheState == CacheItem.CacheState.QUEUED))) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!isSamePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    isSyncRequired = true;
                                }
                            }

                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the live player state, which overrides the record written
                            // above.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        isSyncRequired = true;
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        isSyncRequired = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    isSyncRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence check runs, since no track can be
                    // current.
                    final int size = activity.playlist.size();
                    isSyncRequired = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            if (activity.audioCacheService.containsItem(trackUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean foundAudio = false;
                                    if (keepCached && (activity.audioCacheService != null) &&
                                        (trackUri != null) && (trackUri.length() > 0)) {
                                        foundAudio = new File(activity.audioCacheService.getFilePath(trackUri)).exists();
                                    }

                                    if (!foundAudio) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        isSyncRequired = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                isSyncRequired = false;
            }

            return (new Boolean(isSyncRequired));
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object syncRequired) {
            final boolean isCacheSyncRequired = ((Boolean) syncRequired).booleanValue();
            if (!isCancelled()) {
                if (isCacheSyncRequired) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL; Enum.valueOf throws IllegalArgumentException for an
     * unknown stored string. The playlist, service and SEQUENTIAL fallbacks apply only when
     * preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences preferences = getSharedPreferences(PREF_FAVORITE_TRACKS, MODE_PRIVATE);
        if (preferences != null) {
            final String shuffleModePref = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModePref);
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

        return (shuffleMode);
    }

    /**
     * Same lookup as getShuffleMode, with OFF as default and the same valueOf failure on an
     * unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences preferences = getSharedPreferences(PREF_FAVORITE_TRACKS, MODE_PRIVATE);
        if (preferences != null) {
            final String repeatModePref = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModePref);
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

        return (repeatMode);
    }

    /**
     * Stores the first completely visible row, using 0 when none is complete (-1), plus the player
     * state name and current index when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == View.NO_ID) {
                firstVisibleItem = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * Returning from the system settings screen, permission is checked again: if granted and an
     * action is pending, the storage-permission step runs with the saved action and row; otherwise
     * the pending state is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while info
     * loads. Closing the info dialog by OK or cancel clears showingTrackInfo so it is not reopened
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running loader, drops the pending item
                // and removes the dialog so a new fetch builds it again; with no loader, nothing
                // is changed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoaderTask != null) {
                            trackInfoLoaderTask.cancel(true);
                            trackInfoLoaderTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills each section from the trackInfo*
     * fields, hiding heading, rule and text when the value is empty. For id 3 it starts the loader
     * for trackInfoItem, so this is where fetching begins.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout has been done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch the stream page only when the URI differs from lastBadHtml,
            // otherwise they show an empty result. Other tracks read metadata from an asset file
            // or a remote URI; each loader reports through a listener that ends in showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (hasHtmlChanged(item.uri)) {
                        trackInfoItem = item;
                        final Audio299625TrackInfoDownloadListener callback = new Audio299625TrackInfoDownloadListener(this, item);
                        final HtmlLoadTask task = new HtmlLoadTask(callback);
                        trackInfoLoaderTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final Audio299625TrackInfoLoadedListener callback = new Audio299625TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoaderTask = task;
                        try {
                            final String fileName = item.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the file name alone.
                            final String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // runnable is posted to finish the dialog without loader results.
                            e.printStackTrace();
                            trackInfoLoaderTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio299625TrackInfoShowRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoLoaderTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, a failure runnable is posted instead of starting a loader.
                handler.post(new Audio299625TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Cancelling the loader stops callbacks into a destroyed activity; the blink timer is stopped
     * so it no longer touches the time view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoaderTask != null) {
            trackInfoLoaderTask.cancel(true);
            trackInfoLoaderTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
    }

    /**
     * Saves list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
     * expansion, and SAVED reloads the file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            final PlaylistStatus status = Audio299625_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistManagerAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog shows, otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with its START action unless a bind exists or is pending, then registers
     * three receivers for service state, ringtone results and playlist manager results. Each
     * registration requires senders to hold AudioService.RECEIVER_PERMISSION, and each is made
     * only when its field is null, so onStop must clear the fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, AudioService.RECEIVER_PERMISSION, null);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, AudioService.RECEIVER_PERMISSION, null);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter, AudioService.RECEIVER_PERMISSION, null);
            }
        }

        // Updates the bar with whatever service reference is already held; onServiceConnected
        // calls it again once binding completes.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * then unbinds and unregisters everything that onStart set up. Cached views are dropped and
     * the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio299625_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService was called whenever serviceStarted is set, so unbinding is paired with that
        // call even if the connection never completed.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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
        hideRefreshMenuItem();
    }

    /**
     * A background color of -1 leaves the control bar background unchanged; the foreground color
     * goes to applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist, so a service playing
     * another screen's list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED".equals(action)) {
                    String changedState = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.STATE");
                    intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);

                    // The state arrives as an enum name; valueOf throws IllegalArgumentException
                    // for an unknown name or NullPointerException when the extra is missing.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(changedState);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets progress to zero before the track starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updateControlsVisibility(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        }

                        case Paused: {
                            updateControlsVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updateControlsVisibility(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Stopped resets the controls; the title is blanked only when it is not
                        // already the no-track placeholder, so the placeholder stays visible.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updateControlsVisibility(false);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // Every state change redraws the list so rows can reflect the playing track.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder; when the service is stopped and
                    // the title is not the placeholder, the text is blanked so a stopped player
                    // shows no title.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if ((playbackState == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                } else if (!"com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.dj.dalinda.tiktok.original.mix.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results: LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion, an ERROR with ERROR_EXPANDING hides the spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the playlist about to be replaced; the service follows the new list only if it
                // had none or held that same list.
                boolean updateService = audioService != null;
                if (updateService) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    updateService = (oldServicePlaylist == null) || oldServicePlaylist.isSameList(playlist);
                }

                // The modes are read before the new playlist is installed and copied onto it, so a
                // loaded file does not override the user's current choices.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio299625_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load rewrites the file the list came from.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list starts the blink again, since the new playlist
                    // does not come with a state broadcast.
                    if ((audioService != null) &&
                        isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as a load, without the save (an expansion request already asks the
                // manager to save) and followed by hiding the spinner.
                boolean updateService = audioService != null;
                if (updateService) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    updateService = (oldServicePlaylist == null) || oldServicePlaylist.isSameList(playlist);
                }

                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist expandedList = Audio299625_PlaylistManager.getPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshMenuItem();
            } else if (!"com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.dj.dalinda.tiktok.original.mix.Audio299625.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with valueOf, so an unknown name throws; only
                // ERROR_EXPANDING has an effect.
                String playlistStatus = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenuItem();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a service or a new list. If the service has no playlist, it simply
     * receives the new one. If it holds a different list, the method returns and the service is
     * left unchanged. For the same list the service's current track is carried over, the player
     * state is copied and the list is handed over with resumePosition reset.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isLoggingEnabled();

                // Both call sites assign the new list to playlist before calling, so this compares
                // the service's list with the incoming one; an identical list skips the index
                // search.
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int resumePosition = oldPlaylist.getCurrentIndex();
                    // Example: the old index is 3 but the service plays a track now at row 5 of
                    // the new list, so indexOf returns 5; when the item itself is not found, its
                    // URI is searched. An old index still pointing at the service's track is used
                    // as is.
                    if ((resumePosition == -1) || !AudioItem.areSameTrack(oldPlaylist.getItem(resumePosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            resumePosition = newPlaylist.indexOf(currentItem);
                            if (resumePosition == -1) {
                                resumePosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            resumePosition = -1;
                        }
                    }

                    // An index not found in the new list (-1) leaves the new list's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(resumePosition)) {
                        newPlaylist.setCurrentIndex(resumePosition);
                    }
                }

                // Copies the service's playback state onto the new list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
}
