/*
 * Shows one audio playlist in a RecyclerView under a set of player controls, and drives playback
 * by sending intents to a bound AudioService while mirroring the service's state from its
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded and expanded through Audio299626_PlaylistManager, whose result broadcasts
 * PlaylistManagerReceiver turns into the adapter's list and hands to the service through
 * adoptPlaylist. Shuffle and repeat modes live in a shared preferences file and are pushed into
 * both the local playlist and the service's playlist. Per-track context menu actions set a track
 * as ringtone, notification or alarm sound after the write-settings and storage grants, share it,
 * show track info gathered by background tasks, or drive the cache service. The service binding
 * and the three receivers are set up in onStart and released in onStop, so code that needs the
 * service checks audioService for null first.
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
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.dj.dalinda.tiktok.original.mix.AudioService.PlaybackState;
import com.dj.dalinda.tiktok.original.mix.CacheItem.CacheState;
import com.dj.dalinda.tiktok.original.mix.Playlist.AdvanceReason;
import com.dj.dalinda.tiktok.original.mix.Playlist.ExpandMode;
import com.dj.dalinda.tiktok.original.mix.Playlist.RepeatMode;
import com.dj.dalinda.tiktok.original.mix.Playlist.ShuffleMode;

/**
 * Implements View.OnClickListener for the player buttons, and the two PlaylistAdapter listener
 * interfaces so the adapter can report row taps and ask for row context menus; setupAdapter passes
 * this activity to the adapter for those roles.
 */
public class Audio299626
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Lower-cased when the class loads, so the constant holds "audio_event"; getEventName is the
     * only reader.
     */
    private static final String EVENT_NAME =
                                    ("Audio" + "_event").toLowerCase();
    
    // Permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Codes 1 to 3 name the kind of sound being set: setAsWithPermission passes them to
     * requestPermissions and onRequestPermissionsResult maps them back to a RingtoneManager type,
     * so they must stay distinct from each other and from the activity-result code below.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches on it and then resumes the pending ringtone, notification or alarm
     * request.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
    
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_TRACK_INFO shows the collected metadata, while DIALOG_GET_TRACK_INFO is an
     * indeterminate progress dialog whose onPrepareDialog starts the background lookup; both go
     * through the managed showDialog mechanism.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    
    // Context menu groups
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    /**
     * Context menu items carry the action in their group ID and the track index in their item ID,
     * so onContextItemSelected switches on getGroupId and reads the track from getItemId.
     */
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 have handlers in onContextItemSelected, but onCreateItemContextMenu adds
     * only the ringtone, notification, alarm, share and track info groups.
     */
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_FILE = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed to loadPlaylist as the maximum age of the stored
     * playlist file.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    
    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * Both hold -1 when nothing is pending; they carry the chosen action and track across the
     * permission prompt, the write-settings screen and their callbacks, which reset them to -1
     * once the request is done or rejected.
     */
    private int pendingTrackIndex = -1;
    
    // Playlist
    private Playlist playlist;
    
    // UI layout
    int themeColorIndex = -1;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its text views and
     * onSaveInstanceState reads the scroll offset from its ScrollView.
     */
    private View trackInfoView;
    /**
     * These views are looked up lazily and cached; onStop clears titleView and seekBar so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Overwritten in onStart from PodcastPreferences, so the initializer matters only before the
     * first start.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast instance is created on first use and reused, so each showToast call updates and
     * reshows the same toast.
     */
    private Toast toast = null;
    /**
     * Both start as white with alpha 0xdf and are replaced by applyColors, which onCreate calls
     * with -1 and onToolbarSwatchReady calls with the tint color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    
    // Toolbar color
    private int toolbarColor;

    // Audio playback
    private boolean playlistExpandable;
    /**
     * The refresh menu item, null until onCreateOptionsMenu runs or when the refresh action is
     * removed; while it is null startRefreshAnimation only records refreshAnimationPending, which
     * onCreateOptionsMenu replays.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimationPending;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when it
     * is true, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Assigned in serviceConnection.onServiceConnected and cleared in onDestroy; it stays null
     * until the first bind completes, so every use checks it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from calling bindService a second time while a bind is already
     * in flight; onStop unbinds when either flag is set and then clears both.
     */
    private boolean bindRequested = false;
    /**
     * True while the track info dialog is meant to be on screen; saved and restored so that
     * onPrepareDialog knows whether to fill the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved as a Parcelable under GettingTrackInfo in onSaveInstanceState and restored in
     * onCreate, where it also marks that track info was in progress.
     */
    AudioItem trackInfoItem;  // null if not getting track info
    /**
     * These strings back the track info dialog: showTrackInfo fills them, onPrepareDialog hides
     * each section whose string is null or empty, and all are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the track info ScrollView; onPrepareDialog reapplies it with a posted
     * scrollTo and onSaveInstanceState refreshes it from the live view.
     */
    int trackInfoScrollY;
    /**
     * The last text given to setTrackTitle; compared against the no_track string when deciding
     * whether to blank the title, and restored into the title view in onCreate.
     */
    private String statusText;
    /**
     * Declared volatile so a write made on another thread is seen by isNewHtml on the UI thread; a
     * live stream URI equal to it skips the network lookup.
     */
    volatile String lastBadHtml;

    // Cache
    private CacheHelper cacheSession;
    /**
     * Set when cacheConnection connects; the download and delete menu actions start
     * AudioCacheService with an intent instead when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set on connect and cleared on unexpected disconnect of the cache service.
     */
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheTask;
    /**
     * When true, the next service connection or adapter setup starts track 0 and then clears it;
     * onCreate sets it to false.
     */
    private boolean refreshOnConnect;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each is registered at most once at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Menu preference defaults
    private static boolean flagEnabled = true;
    /**
     * These flags gate both the context menu entries and their handlers; they start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    
    // Handle parent activity
    private static AndromoActivity.ParentHelper parentHelper =
                                        new AndromoActivity.ParentHelper();
    
    // Blink state of the current time
    private boolean blinkOn = false;
    
    // Progress updates
    private final Handler handler = new Handler();
    
    // Change in orientation
    private int displayRotation = -1;
    
    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; savePreferences reads its first completely visible row and setupAdapter
     * scrolls back to that saved row.
     */
    protected LinearLayoutManager layoutManager;
    
    // Retain by bundling
    private boolean retainingInstance;
    

    /**
     * Background pass that reconciles the cache records with the playlist and the player: it
     * clears downloaded flags whose file is gone, re-requests queued downloads when resuming is
     * allowed, and sets PLAYING, STREAMING, PAUSED or STOPPED on tracks according to the service.
     * The Boolean result tells onPostExecute whether any record changed and the list must be
     * rebound.
     */
    final class CacheStateTask
        extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Audio299626 activity;
        
        /**
         * Runs on the UI thread with the Boolean from doInBackground, which is never null, so the
         * unboxing below cannot fail.
         */
        @Override
        protected final
        void onPostExecute(
                Object result)
        {
            // Result is true if there was a change
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue())
            {
                // Update the list
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // Rebinds every row so the new cache states show in the list.
                        adapter.notifyDataSetChanged(); 
                    }
                }
            }
        }

        /**
         * Nothing to undo here; doInBackground checks isCancelled on every loop pass and stops
         * between items.
         */
        @Override
        protected final
        void onCancelled()
        {
        }

        /**
         * Returns TRUE when any cache record was written. Without both a playlist and a bound
         * cache service it touches nothing and returns FALSE.
         */
        @Override
        protected final
        Object doInBackground(
                Object[] params)
        {
            // Assigned in every branch below before the return.
            boolean changed;
            if ((activity.playlist != null) &&
                    (activity.cacheService != null))
            {
                // Read once per run so the whole pass uses the same storage and resume settings.
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean resumeDownloading = CachePrefs.shouldResumeDownloads();
                
                // Check if we are connected to the service
                if (activity.audioService != null)
                {
                    // Get the current item (if any)
                    boolean sameAsService = activity.playlist.isSameList(
                            activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of its current item, and the later checks also require sameAsService, so no
                    // track of this list is treated as current.
                    AudioItem serviceItem = sameAsService ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Loop through the files
                    int numUrls = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled in the loop condition lets a cancel from onStop end the
                    // scan between items.
                    for (int i = 0; (i < numUrls) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            // Is this URL in the database?
                            String url = audioItem.uri;
                            // Computed before the cache lookup because the current-track block
                            // below needs it whether or not the URL has a cache record.
                            boolean isCurrentItem = audioItem.isSameTrack(serviceItem);

                            // Get what we know about the cache state
                            // and clean up where needed
                            if (activity.cacheService.containsItem(url))
                            {
                                // Fetched once and used for both the downloaded flag and the state
                                // checks below.
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Marked downloaded, but the file is not usable?
                                if (cacheItem.downloaded &&
                                        !(cacheEnabled && activity.isCachedFile(url)))
                                {
                                    // Update the database.
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                
                                // Get the state
                                CacheState state = cacheItem.state;
                                // QUEUED items are re-requested only when resuming is enabled, and
                                // only for downloadable tracks that are not live streams; the
                                // false, false arguments are the same ones the download-only menu
                                // action passes.
                                if (resumeDownloading && (state == CacheState.QUEUED))
                                {
                                    // Restart the item if allowed to do so
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.trackType.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (((state == CacheState.PLAYING) ||
                                                (state == CacheState.STREAMING)) &&
                                        (!sameAsService || !isCurrentItem))
                                {
                                    // Not playing any more
                                    activity.cacheService.setStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Is this the track that is getting played?
                            if (sameAsService && isCurrentItem)
                            {
                                // What state is the service in?
                                if (activity.audioService.isPlaying())
                                {
                                    // Set the state per the type of media
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // A stopped service leaves the current track's stored state as
                                    // it is.
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Service not connected
                    
                    // Loop through the files
                    int numUrls = activity.playlist.size();
                    // Without the service only stale downloaded flags are cleaned; play states are
                    // left untouched.
                    changed = false;
                    for (int i = 0; (i < numUrls) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            // Marked downloaded, but the file is not usable?
                            String url = audioItem.uri;
                            // The three tests short-circuit, so getItem is called only for URLs
                            // with a record and isCachedFile only for records marked downloaded.
                            if (activity.cacheService.containsItem(url) &&
                                    activity.cacheService.getItem(url).downloaded &&
                                    !(cacheEnabled && activity.isCachedFile(url)))
                            {
                                // Update the database.
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                // Nothing is reconciled without both a playlist and the cache service.
                changed = false;
            }
            
            // Done.
            return new Boolean(changed);
        }
    }

    /**
     * Drops the reference to the lookup task; onDestroy and TrackInfoCancelDialogListener cancel
     * trackInfoTask only while it is non-null.
     */
    void finishTrackInfoRequest()
    {
        trackInfoTask = null;
    }
    
    /**
     * Makes the next posted scrollTo in onPrepareDialog go to the top of the track info text.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }
    
    /**
     * After this, onSaveInstanceState stops saving the item and onPrepareDialog for the progress
     * dialog posts the failure runnable instead of starting a lookup.
     */
    void clearPendingTrackItem()
    {
        trackInfoItem = null;
    }
    
    /**
     * False for a null or empty URL or when no cache service is bound; otherwise checks that the
     * file at the service's path for that URL exists. The && chain short-circuits, so getFilePath
     * is only called with a non-empty URL and a bound service.
     */
    private boolean isCachedFile(
            String fromUrl)
    {
        // If we have a file cache service and the URL, ensure the file
        // is present
        return ((cacheService != null) && (fromUrl != null) &&
                (fromUrl.length() > 0) &&
                new File(cacheService.getFilePath(fromUrl)).exists());
    }
    
    /**
     * Ignores null or empty text.
     */
    private void showToast(
            String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows the shuffle icon tinted with inactiveColor for SEQUENTIAL and tints it with
     * activeColor for SHUFFLE; any other mode falls into the shared default case with SEQUENTIAL.
     */
    private void setShuffleIcon(
            ShuffleMode shuffleMode)
    {
        // Get the shuffle icon
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                default:
                    // No shuffle
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SHUFFLE:
                    // On
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode name under PLAYLIST_MODE, then shows the optional confirmation.
     * getShuffleMode reads the stored preference rather than either playlist, so the store step is
     * what later reads see.
     */
    private void setShuffleMode(
            ShuffleMode shuffleMode,
            String confirmation)
    {
        // Turn on the shuffle mode
        if (playlist != null)
        {
            // Store the shuffle mode
            playlist.shuffleMode = shuffleMode;
            
            // Shuffle, if necessary
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // Only a switch to SHUFFLE reorders the list; switching to SEQUENTIAL only records
                // the mode here.
                playlist.shuffle();
            }
        }
        
        // If we have a service with a playlist, store the mode in it
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        // The reshuffle is skipped when hasSameOrder reports that the service's list matches the
        // local one, e.g. when onServiceConnected made both fields refer to one object that was
        // just shuffled above; with no local playlist the service's list is always shuffled.
        if (servicePlaylist != null)
        {
            // Store the shuffle mode
            servicePlaylist.shuffleMode = shuffleMode;
            
            // Shuffle only if the tracks are not in the same order
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                if ((playlist != null)
                        ? !servicePlaylist.hasSameOrder(playlist)
                        : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        // Set the icon
        setShuffleIcon(shuffleMode);

        // Store the values in shared preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.dj.dalinda.tiktok.original.mix.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously and returns only after the value is stored.
                editor.commit();
            }
        }
        
        // If we have a confirmation, show it
        if ((confirmation != null) && (confirmation.length() > 0))
        {
            showToast(confirmation);
        }
    }
    
    /**
     * OFF, and any mode not listed, shows the plain repeat icon in inactiveColor; ONE_TRACK
     * switches to the repeat-one icon in activeColor; ALL_TRACKS shows the plain icon in
     * activeColor.
     */
    private void setRepeatIcon(RepeatMode repeatMode)
    {
        // Get the repeat icon
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            // Set it to the specified mode
            switch (repeatMode)
            {
                case OFF:
                default:
                    // Off
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // One track
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // All tracks
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Pushes the mode to the service first, then to the local playlist, refreshes the icon and
     * stores the mode name under REPEAT_MODE before the optional confirmation.
     */
    private void setRepeatMode(
            RepeatMode repeatMode,
            String confirmation)
    {
        // If we have a service, store the repeat mode in it
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        // If we have a playlist, store the repeat mode in it
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        // Set the icon
        setRepeatIcon(repeatMode);
        
        // Store the values in shared preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.dj.dalinda.tiktok.original.mix.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        // If we have a confirmation, show it
        if ((confirmation != null) && (confirmation.length() > 0))
        {
            showToast(confirmation);
        }
    }
    
    private RepeatMode getRepeatMode()
    {
        // Read the stored repeat mode
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.dj.dalinda.tiktok.original.mix.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            // OFF is used when nothing has been stored; valueOf throws IllegalArgumentException if
            // the stored string is not a RepeatMode constant name.
            repeatMode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        
        // Fall back to the playlist, the service, or off
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private ShuffleMode getShuffleMode()
    {
        // Read the stored shuffle mode
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.dj.dalinda.tiktok.original.mix.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            // SEQUENTIAL is used when nothing has been stored; valueOf throws
            // IllegalArgumentException if the stored string is not a ShuffleMode constant name.
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        
        // Fall back to the playlist, the service, or sequential
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    // Shows a prompt with the given listeners
    private
    void showConfirmDialog(
            String title,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Build and show the dialog
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // Both buttons report to the same listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or an outside touch goes to
        // cancelListener instead.
        builder.setMessage(title);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Shows pause while playing and play otherwise; playback only counts when the service is on
     * this activity's playlist, so while another list plays the play button stays visible.
     */
    private void updatePlayPauseButtons(
            boolean isPlaying)
    {
        // Show play or pause button
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True when the service is bound and isSameList matches its playlist, whether the service is
     * playing, paused or stopped.
     */
    private boolean isPlayingPlaylist()
    {
        // Check if we playing the playlist
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameList(audioService.getPlaylist()));
    }
    
    /**
     * From API 23 (M) writing system settings needs the special grant that
     * Settings.System.canWrite reports; earlier releases grant it through the manifest, so this
     * returns true there.
     */
    private boolean canWriteSettings()
    {
        // Check if we can write settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }
    
    /**
     * False for null or for the URI recorded in lastBadHtml; the live stream lookup in
     * onPrepareDialog runs only when this is true.
     */
    private boolean isNewHtml(
            String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }
    
    /**
     * Records the request first so the permission callbacks can resume it. Without storage write
     * permission it asks for it, showing an explanation first when the platform says one is due;
     * with permission it calls setAs at once and clears the pending state. appVal must be
     * REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM; any other value does nothing.
     */
    private void setAsWithPermission(
            int appVal,
            int trackIndex)
    {
        pendingRequestCode = appVal;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked because setAs requires mounted external storage and
        // hands the track to SetRingtoneService.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
        {
            // We do not have permission to write external storage
            
            // Should we show an explanation? If the user previously
            // rejected this permission request, show an explanation
            // then re-request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need it
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Only the OK button continues; the negative button and any other
                                // value drop the pending request.
                                switch (which)
                                {
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Cancelled. No action.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    
                                    // Uses the recorded pendingRequestCode as the request code so
                                    // onRequestPermissionsResult maps the grant back to the right
                                    // sound type.
                                    case Dialog.BUTTON_POSITIVE:
                                        // Go ahead with the task
                                        ActivityCompat.requestPermissions(
                                                Audio299626.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                        break;
                                    
                                    default:
                                        // Cancelled. No action.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                // Treat this the same as a rejection
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No need for explanation. Just request it.
                ActivityCompat.requestPermissions(
                        this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, appVal);
            }
        }
        else
        {
            // We have permission. Go ahead and perform the operation.
            switch (appVal)
            {
                // Each request code selects its RingtoneManager type; setAs reports its own
                // failures through toasts.
                case REQUEST_RINGTONE:
                    setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case REQUEST_NOTIFICATION:
                    setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case REQUEST_ALARM:
                    setAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                
                default:
                    // Unknown request code
                    break;
            }
            // Cleared after the synchronous attempt, because no callback will follow on this path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Stores the request, then explains and, on OK, opens the system screen where the user grants
     * this package write-settings access; onActivityResult with
     * REQUEST_ACTION_MANAGE_WRITE_SETTINGS re-checks the grant and continues with
     * setAsWithPermission.
     */
    private void requestWriteSettings(
            int appRequest,
            int trackIndex)
    {
        pendingRequestCode = appRequest;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                                // Cancelled. No action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            
                            case Dialog.BUTTON_POSITIVE:
                                // Go ahead with the task
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app only
                                // instead of the list of all apps.
                                intent.setData(
                                        Uri.parse("package:com.dj.dalinda.tiktok.original.mix"));
                                startActivityForResult(intent,
                                        REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            
                            default:
                                // Cancelled. No action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog) {
                        // Treat this the same as a rejection
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    
    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream and, for ringtones only, telephony present; each failure shows a long toast. On
     * success the work is handed to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type, and its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAs(
            int trackIndex,
            int ringtoneType)
    {
        // Do we have external storage
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // No external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            // We have external storage
            if (playlist != null)
            {
                // Get the track
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                // An invalid index gives null here, so out-of-range indexes end in the
                // could-not-get-item toast.
                if (audioItem != null)
                {
                    // Is this a live stream?
                    if (audioItem.trackType.isLiveStream())
                    {
                        // Yes. Cannot use it.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // No. A ringtone needs a phone.
                        if (!hasCellular() &&
                                (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // We can set it
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    // Cannot get audio
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // No playlist
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasCellular()
    {
        // Check if we have telephony
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        return ((telephony == null) ||
                (telephony.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE));
    }
    
    /**
     * Looks up time_current once and caches it; text is dropped silently when the layout has no
     * such view.
     */
    private void setCurrentTime(
            String currentTime)
    {
        // Get the time view
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        // Set the time
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }
    
    /**
     * Sets the total-duration label time_total; it does not touch the track title.
     */
    private void setCurrentTitleTotal(
            String totalTime)
    {
        // Get the time view
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        // Set the time
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }
    
    /**
     * Records the text in statusText even when the view is missing, so it can still be saved,
     * restored and compared against no_track.
     */
    private void setTrackTitle(
            String text)
    {
        // Title
        statusText = text;
        
        // Get the status view
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        
        // Set the text
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    
    /**
     * Makes trackIndex current in the local list, hands the whole playlist to the service and
     * sends the play action with the index as an extra. Nothing is sent when the adapter has no
     * item at that index or the service is not yet bound.
     */
    private void playTrack(
            int trackIndex)
    {
        // Set the current track
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        
        // Get the audio item
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Reads the item through the adapter, which holds the same playlist object setupAdapter
        // gave it.
        AudioItem audioItem = (adapter != null) ?
                ((PlaylistAdapter) adapter).
                        getItem(trackIndex) :
                null;
        if (audioItem != null)
        {
            // Send the set command to the service
            if (audioService != null)
            {
                // Send our playlist to the service
                audioService.setPlaylist(playlist);
                // Every path in this class that hands the service a playlist also sets
                // resumePosition to 0.
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                
                // Start playing the audio
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The index travels in the intent so the service selects the track itself.
                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                
                // Reset our title so that the new title can be stored
                titleView = null;
                
                // Bind the service if it is not already bound
                if (!serviceBound)
                {
                    // The play intent doubles as the bind intent.
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    // Update our seek bar
                    updateSeekBar();
                }
            }
        }
    }
    
    /**
     * Asks Audio299626_PlaylistManager to expand the playlist: a template built with the current
     * shuffle and repeat modes is put in the manager's static current playlist, and the intent
     * names the four resource arrays, the JSON file name and that the result should be saved.
     * PlaylistManagerReceiver gets the result as PLAYLIST_EXPANDED or ERROR and stops the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        // Expand the playlist
        Intent intent = new Intent(
                "com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio299626_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio299626/playlist_782428_697570_299626";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // The PLAYLIST_EXPANDED handler reads the result back from the same static slot with
        // getCurrentPlaylist.
        Audio299626_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio299626_track_files);
        intent.putExtra(
                "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio299626_track_titles);
        intent.putExtra(
                "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio299626_track_descriptions);
        intent.putExtra(
                "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio299626_track_types);
        intent.putExtra(
                "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME",
                "Audio299626_playlist.json");
        intent.putExtra(
                "com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        
        // Show it
        startRefreshAnimation();
    }
    
    /**
     * maxAge is the oldest stored file, in milliseconds, the manager is asked to accept; onCreate
     * passes 0 while track info is open or being restored and otherwise one day. The outcome
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(
            long maxAge)
    {
        // Load the playlist
        Intent intent = new Intent(
                "com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.action.LOAD",
                null,
                this,
                Audio299626_PlaylistManager.class);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME",
                "Audio299626_playlist.json");
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }
    
    /**
     * Publishes this.playlist in the manager's static slot and asks it to write the list to the
     * same JSON file loadPlaylist reads.
     */
    private void savePlaylist()
    {
        // Save the current playlist
        Intent intent = new Intent(
                "com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.action.SAVE",
                null,
                this,
                Audio299626_PlaylistManager.class);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME",
                "Audio299626_playlist.json");
        Audio299626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, then
     * scrolls to the row that savePreferences stored under listIndex, or row 0 when none is
     * stored.
     */
    private void setupAdapter()
    {
        // Only if we have a RecyclerView
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
            if (adapter == null)
            {
                adapter =
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio299626);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
            
            // Get the last index and scroll to it
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }
            
            // Start playing?
            if (refreshOnConnect && (playlist != null) &&
                    (audioService != null))
            {
                // Is it playing the playlist?
                boolean playingPlaylist =
                        playlist.isSameList(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused())
                        && !playingPlaylist)
                {
                    playTrack(0);
                }
                refreshOnConnect = false;
            }
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeName(
            int ringtoneType)
    {
        // Get the ringtone type name
        String retval;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                retval = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                retval = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                retval = getString(R.string.alarm_sound);
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return retval;
    }

    /**
     * May be called from any thread: it clears the pending task and item at once, then posts the
     * dialog work to handler, which was created on the UI thread. Null or empty stats give just
     * the item title; otherwise the current song follows after a blank line and a five-line status
     * block is built.
     */
    void showTrackInfo(
            final AudioItem audioItem,
            final DownloadResult stats)
    {
        // Clear our task and item
        trackInfoTask = null;
        trackInfoItem = null;
        
        // Show the dialog on the UI thread
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Close the "Getting track info" dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    
                    // Title
                    if ((stats == null) || (stats == DownloadResult.empty()))
                    {
                        // Audio item title
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Combine audio item and Shoutcast title
                        String eol = System.getProperty("line.separator");
                        // An empty current song leaves only the item title, without the blank
                        // line.
                        if (stats.getCurrentSong().length() > 0)
                        {
                            trackInfoTitle = audioItem.title +
                                    eol + eol +
                                    stats.getCurrentSong();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // A streamStatus of 0 reads as offline and any other value as online; the
                        // lines that follow format current and unique, peak and maximum listeners
                        // and the bitrate through string resources, each separated by the platform
                        // line separator.
                        trackInfoShoutcast =
                                (stats.streamStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    }
                    
                    // Other metadata
                    trackInfoArtist = "";
                    // Artist, album and year are cleared so that sections left over from an
                    // earlier track are hidden by onPrepareDialog.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Description
                    trackInfoDescription = audioItem.description;

                    // Scroll all the way to the top
                    trackInfoScrollY = 0;
                    
                    // Show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog leaves the
                    // dialog unfilled while it is false.
                    showDialog(DIALOG_TRACK_INFO);
                    
                    // Check the URL against the last bad one
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Builds the text used when sharing a track. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", and a web link appends a space and the URI. With no title the
     * URI alone is used, or "" when that is empty too; the result is always passed through the
     * listening_to format.
     */
    private String buildNowPlayingText(
            AudioItem audioItem)
    {
        // Now playing text
        String retval = "";
        if (audioItem != null)
        {
            // Name
            retval = audioItem.title;
            if ((retval != null) && (retval.length() > 0))
            {
                // Track, artist, album, year
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of artist, album and year is
                // present, and the present ones are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Some of the elements are present. Add parentheses.
                    retval += " (";
                    if (hasArtist)
                    {
                        // Add the artist
                        retval += artist;
                        if (hasAlbum)
                        {
                            // Add the album
                            retval += ", " + album;
                        }
                        if (hasYear)
                        {
                            // Add the year
                            retval += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        // Add the album
                        retval += album;
                        if (hasYear)
                        {
                            // Add the year
                            retval += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        // Add the year
                        retval += year;
                    }
                    retval += ")";
                }
                
                // URL
                if (audioItem.hasWebLink())
                {
                    if (retval.length() > 0)
                    {
                        retval += " ";
                    }
                    retval += audioItem.uri;
                }
            }
            else
            {
                // Is the URL empty?
                retval = audioItem.uri;
                // A null URI becomes "" here, so the format below never receives null.
                if ((retval == null) || (retval.length() <= 0))
                {
                    // Yes. Set the entire text as empty
                    retval = "";
                }
                else
                {
                    // No. Use the track's URL.
                    retval = audioItem.uri;
                }
            }
        }
        
        // Listening to message
        return getString(R.string.listening_to, retval);
    }

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The binder is a ServiceBinder holding a reference to the service; cacheService is taken
        // from it and told the pending file name this activity uses.
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // Bind to the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setPendingFile("Audio299626_cache.dat");
        }
    
        // Called only when the service's process is lost, not on unbind.
        @Override
        public void onServiceDisconnected(
                ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    
    // Audio service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the UI thread when the bind completes. It refreshes the seek bar and blinking,
        // then reconciles lists: a service with no or an empty list gets ours, a service already
        // on the same list makes this activity adopt the service's object so both share one
        // current index and order, and a service on another list is left alone. It then starts
        // track 0 if refreshOnConnect is set and refreshes the mode icons.
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // Bind to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            // Update the UI
            updateSeekBar();
            // A service that was already paused when the activity attached gets the blinking time
            // straight away.
            if (audioService.getState() == PlaybackState.Paused)
            {
                startBlinking();
            }
            
            // Replace our playlist with the service's, if it is playing
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameList(servicePlaylist))
                {
                    // Adopt the service's playlist
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    
                    // Update the adapter
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // Start playing, if we need to
                if (refreshOnConnect)
                {
                    playTrack(0);
                    refreshOnConnect = false;
                }
            }
            
            // Update the UI
            updatePlayerUi();
        }
    
        // Called only when the service's process is lost, not on unbindService.
        @Override
        public void onServiceDisconnected(
                ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Static accessor for EVENT_NAME.
     */
    private static String getEventName()
    {
        return EVENT_NAME;
    }
    
    /**
     * Reports the activity's title string to the base class.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio299626_activity_title);
    }
    
    /**
     * Reports this activity's type as "Audio" to the base class.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /**
     * Returns the class-name array resource the base class uses for parent navigation.
     */
    @Override
    public String [] getParentClassNamesArray()
    {
        // Parent
        return getResources().getStringArray(
                                        R.array.activity_000_classes);
    }
    
    /**
     * Delegates to the shared static ParentHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Returns whether the parent is reachable
        return parentHelper.isReachable(this, "material");
    }
    
    /**
     * This is the list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Enable the toolbar in this activity
        return true;
    }
    
    /**
     * The base class is told not to apply a custom window color here.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Supplies audio_main as the layout; onCreate then expects it to hold the music_controls stub
     * and the recycler view.
     */
    @Override
    protected void setContentView()
    {
        // Set the view
        setContentView(R.layout.audio_main);
    }
    
    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips blinkOn and shows or hides time_current, so the time blinks while
        // paused; INVISIBLE keeps the view's space in the layout so neighbouring views do not
        // shift.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Started from the service connection, the Paused state broadcast and the playlist-loaded
     * handler.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }
    
    /**
     * Forces the time VISIBLE after stopping because the timer may stop during a hidden phase;
     * does nothing before currentTimeView has been looked up.
     */
    private void stopBlinking()
    {
        // Stop blinking and leave the time visible
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Returns the bar and time label to the start without touching the total duration.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Attached to the progress dialog: when the user cancels it, the lookup is stopped with
     * cancel(true), which interrupts its thread, and the pending item is cleared so
     * onSaveInstanceState stops saving it.
     */
    private class TrackInfoCancelDialogListener
        implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(
                DialogInterface dialog)
        {
            // When the user cancels the getting track info, also cancel
            // fetching the URL
            if (trackInfoTask != null)
            {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                
                // Close the "Getting track info" dialog
                removeDialog(DIALOG_GET_TRACK_INFO);
            }
        }
    }
    
    /**
     * Registered in onStart with AudioService.RECEIVER_PERMISSION, so only senders holding that
     * permission reach it. Every broadcast is ignored unless the service holds this activity's
     * playlist.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            // Get the intent action
            String action = intent.getAction();
            
            // If our playlist is playing, show it
            if (isPlayingPlaylist())
            {
                // Each state sets the title, play/pause buttons, blinking and progress, and the
                // list is rebound afterwards.
                if ("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED".equals(action))
                {
                    // New state
                    String stateName = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.STATE");
                    intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the extra is missing.
                    switch (PlaybackState.valueOf(stateName))
                    {
                        // Pause is shown as soon as preparing starts, and the progress returns to
                        // 0:00 for the new track.
                        case Preparing:
                            // Update UI elements
                            if (audioService != null)
                            {
                                String trackTitle = audioService.getTrackTitle();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                            
                        // The title is blanked unless it already reads no_track.
                        case Stopped:
                            // Update UI elements
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                            
                        case Playing:
                            // Update UI elements
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                            
                        // Paused shows the play button and blinks the time instead of resetting
                        // it.
                        case Paused:
                            // Update UI elements
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                            
                        default:
                            break;
                    }
                    
                    // Update the playlist display
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Get the position
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra(
                                "com.dj.dalinda.tiktok.original.mix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String progressString = TimeFormat.format(position);
                        setCurrentTime(progressString);
                    }
                }
                else if ("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Get the track
                    String trackTitle = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped is blanked, unless the title currently reads no_track, in which
                    // case the new text is shown.
                    if ((trackTitle == null) || (trackTitle.length() == 0))
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else
                    {
                        // Do we have a service?
                        if ((audioService != null) &&
                            (audioService.getState() == PlaybackState.Stopped))
                        {
                            // We have a service but it is not playing. Clear the text
                            // unless the current message is "No track playing"
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing. This will be covered by STATE_CHANGED.
                }
                else if ("com.dj.dalinda.tiktok.original.mix.broadcast.ERROR".equals(action))
                {
                    // Get the error text
                    String errorMsg = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                    {
                        // Show it
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }
    
    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
        }
    }
    
    /**
     * Receives the result actions of SetRingtoneService; both are accepted and take no action.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            // Get the intent action
            String action = intent.getAction();
            
            // Check the action
            if ("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone successfully set. Nothing to do.
            }
            else if ("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR".equals(action))
            {
                // Error while setting ringtone. Nothing to do.
            }
        }
    }
    
    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * override its modes with the stored ones, adopt it into the service and rebuild the list and
     * icons; NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            // Get the intent action
            String action = intent.getAction();
            
            // Check the action
            if ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Update the service only if it has no playlist or is
                // playing the one we are displaying
                boolean updateView =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameList(playlist)));
                
                // Get the repeat and shuffle mode, to override the ones
                // from the loaded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                
                // Get the playlist
                Playlist loadedPlaylist =
                        Audio299626_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list and UI untouched.
                if (loadedPlaylist != null)
                {
                    // Copy the playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Now that we have set the repeat and shuffle mode,
                    // adopt this playlist
                    adoptPlaylist(playlist);
                    
                    // Update the UI
                    setupAdapter();
                    // The icons follow the modes just applied to the loaded list.
                    updatePlayerUi();
                    
                    // Save the playlist
                    savePlaylist();
                    
                    // Move the player to the new playlist?
                    if (updateView)
                    {
                        // audioService is non-null here because updateView includes that check.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    
                    // Update the player UI
                    updateSeekBar();
                    // The loaded list may match what the service is already paused on, in which
                    // case blinking resumes.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist was not loaded. Expand it.
                expandPlaylist();
            }
            else if ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Update the service only if it has no playlist or is
                // playing the one we are displaying
                boolean updateView =
                            ((audioService != null) &&
                                    ((audioService.getPlaylist() == null) ||
                                            audioService.getPlaylist().isSameList(playlist)));
                
                // Get the repeat and shuffle mode, to override the ones
                // from the expanded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The playlist was expanded. Copy it to our object.
                Playlist expandedPlaylist = Audio299626_PlaylistManager.getCurrentPlaylist();
                // Even with no result the spinner is stopped after this block.
                if (expandedPlaylist != null)
                {
                    // Copy the playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Now adopt this new playlist
                    adoptPlaylist(playlist);
                    
                    // Update the UI
                    setupAdapter();
                    updatePlayerUi();
                    
                    // Move the player to the new playlist?
                    if (updateView)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                
                // Update the UI
                stopRefreshAnimation();
            }
            else if ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the status code
                String resultStr = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException if the status string is not a
                // PlaylistStatus name.
                if (resultStr != null)
                {
                    PlaylistStatus result = PlaylistStatus.valueOf(resultStr);
                    switch (result)
                    {
                        // Only an expanding error ends the spinner; other statuses leave it as it
                        // is.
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
     * Looks the seek bar up again on every call. When the service is on this playlist and
     * prepared, it sets the maximum to the duration, shows position and total (a -1 from the
     * service shows 0:00), and while playing schedules progressUpdater one second later; it also
     * reinstalls the change listener and syncs the play/pause buttons. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar()
    {
        // Set the track length on the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Get the current audio track
            if ((audioService != null) && isPlayingPlaylist())
            {
                // Enable the control
                seekBar.setEnabled(true);
                
                // Is an item prepared?
                if (audioService.isPrepared())
                {
                    // Store info on the seek bar
                    seekBar.setMax(audioService.getDuration());
                    // Only sets the title when no view is cached yet, such as after playTrack or
                    // onStop cleared titleView.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    
                    // Current position
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    // Total duration
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        setCurrentTitleTotal(TimeFormat.format(totalDuration));
                    }
                    else
                    {
                        setCurrentTitleTotal("0:00");
                    }
                    
                    // If we are playing, update our progress in a bit
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second polling chain of progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Reset the progress
                    seekBar.setProgress(0);
                }
                
                // Add a listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progressInMillis,
                            boolean fromTouch)
                    {
                        // If the change was due to user interaction (as
                        // opposed to programmatic change), seek
                        if (fromTouch && (audioService != null))
                        {
                            // Is our playlist playing?
                            if (isPlayingPlaylist())
                            {
                                // Yes. Move the audio to the seek position.
                                audioService.seekTo(progressInMillis);
                            }
                            
                            // Show the current time
                            setCurrentTime(TimeFormat.format(progressInMillis));
                        }
                    }
                
                    @Override
                    public void onStartTrackingTouch(
                            SeekBar seekBar)
                    {
                        // Not used
                    }
                
                    @Override
                    public void onStopTrackingTouch(
                            SeekBar seekBar)
                    {
                        // Not used
                    }
                });

                // Update UI elements
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service or another list playing the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }
    
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once a second: updates the bar and time, and reposts itself only while
        // isPlaying, so pausing or stopping ends the chain.
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the time shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String progressString = TimeFormat.format(position);
                        setCurrentTime(progressString);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * With -1, activeColor comes from the primary text color of the toolbar theme and stays
     * unchanged when that theme attribute is missing; otherwise the given color is used.
     * inactiveColor starts as activeColor and is replaced by the theme's secondary variant when
     * the theme exists. Play, pause, prev, next and the texts get activeColor; shuffle and repeat
     * get inactiveColor until their icon setters tint them per mode.
     */
    private void applyColors(
            int colorIdentifier)
    {
        // Get the active color
        if (colorIdentifier == -1)
        {
            // No color. Take it from the toolbar theme.
            int windowThemeResId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (windowThemeResId != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(this, windowThemeResId));
            }
        }
        else
        {
            // Use the given color
            activeColor = colorIdentifier;
        }
        
        // Use the active color for inactive
        inactiveColor = activeColor;
        // Looked up again so inactiveColor also follows the theme when a tint color was passed in.
        int windowThemeResId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (windowThemeResId != 0)
        {
            // Apply the theme to the active color
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, windowThemeResId), activeColor);
        }
        
        // Play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track name
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        
        // Current position
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        
        // Prev button
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator button
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Repeat indicator button
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total position
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }
    
    /**
     * Replaces the refresh item's icon with an indeterminate ProgressBar. Before the options menu
     * exists it only sets refreshAnimationPending, which onCreateOptionsMenu replays and the
     * instance state carries across recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(new ProgressBar(this));
            refreshAnimationPending = false;
        }
        else
        {
            refreshAnimationPending = true;
        }
    }
    
    /**
     * A null action view brings the normal refresh icon back; any pending start is dropped as
     * well.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        refreshAnimationPending = false;
    }
    
    /**
     * Sets up the controls and the list, restores track info and title state, then decides how to
     * get the playlist. If the manager is not already loading, an expandable list is loaded from
     * its file with the result arriving by broadcast, while a fixed list is built at once from
     * resources; if it is loading, only the refresh flags are set and the spinner shows while
     * expanding.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Tell the app the title for the toolbar
        setToolbarTitle(R.string.Audio299626_activity_title);

        // Inflate the music controls in the ViewStub
        ViewStub musicControlStub =
                (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated only on the first onCreate of this view hierarchy; a null result
        // hides it.
        if (musicControlStub != null)
        {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which makes the stub leave the inflated layout's own ID in place.
            musicControlStub.setInflatedId(-1);
            View musicControls = musicControlStub.inflate();
            if (musicControls == null)
            {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Add event handlers
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        
        // Assign layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not change with its contents, letting RecyclerView skip
        // relayout of itself on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The share actions fall back to a listening_to text built from ColorNames.getName for
        // this index.
        if (themeColorIndex == -1)
        {
            // Get the default index
            themeColorIndex = ColorNames.getDefault(this);
        }

        // Create or restore our state
        boolean hasTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            // Restore whether we were watching track info
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            
            // Restore the last known bad URL
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            
            // Restore whether we were getting track info
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was running or the dialog was open; it switches loadPlaylist's
            // maximum age from one day to 0.
            hasTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            
            // Restore the title
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            
            // Restore the album
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            
            // Restore the artist
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            
            // Restore the year
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            
            // Restore the Shoutcast info
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            
            // Restore the description
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            // Restore the scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back into the view straight away.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            // Refresh animation started?
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            // Get whether we need to create the refresh action
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            // Whether the playlist is expandable
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Need to refresh on connect
        refreshOnConnect = false;
        
        // If we have no playlist...
        if (!Audio299626_PlaylistManager.isLoading(this))
        {
            // Expandability comes from the track type and file arrays. When expandable, a stored
            // copy is loaded in the background and no adapter is set until PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED arrives.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio299626_track_types,
                            R.array.Audio299626_track_files);
            if (playlistExpandable)
            {
                // Load the stored playlist
                needRefreshAction = true;
                // Example: a fresh start with no track info passes 86,400,000 ms; a restore with
                // the dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? MILLISECS_PER_DAY : 0L);
            }
            else
            {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio299626/playlist_782428_697570_299626";
                Playlist.PlaylistExpander resources = expander.withResources(
                                this,
                                R.array.Audio299626_track_files,
                                R.array.Audio299626_track_titles,
                                R.array.Audio299626_track_descriptions,
                                R.array.Audio299626_track_types);
                resources.expandMode = ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.className = this.getClass().getName();
                playlist = resources.build();
                        
                // Set it in the UI
                setupAdapter();
            }
        }
        else
        {
            // Without saved state, show the refresh action if the
            // playlist is expandable
            if (savedInstanceState == null)
            {
                // Without saved state the flags are recomputed; with saved state the restored
                // values above are kept.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio299626_track_types,
                                R.array.Audio299626_track_files);
            }
            // A load already running in the manager keeps its spinner across recreation.
            if (Audio299626_PlaylistManager.isExpanding(this))
            {
                // It is still expanding
                startRefreshAnimation();
            }
        }
        
        // Connect the volume control to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ready the ad layout
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
       
        // Get the display rotation
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored in displayRotation.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // Apply theme colors
        applyColors(-1);
    }
    
    /**
     * Keeps or removes the share and refresh items according to their flags; the refresh item is
     * cached for the spinner, and a start requested before the menu existed is replayed now.
     * Finishes through the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu)
    {
        // Get the menu inflater and inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Add a share menu action
        if (optionsShareEnabled)
        {
            // SHOW_AS_ACTION_ALWAYS places share in the toolbar with its icon rather than in the
            // overflow menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // Do we need to create the refresh action?
        if (needRefreshAction)
        {
            // Yes. Save the action.
            refreshItem = menu.findItem(R.id.refresh);

            // If the animation was requested before the action existed,
            // start it now
            if (refreshAnimationPending)
            {
                // Picks up a spinner start requested before the menu existed or carried over in
                // the saved state.
                startRefreshAnimation();
            }
        }
        else
        {
            // No. Remove it from the menu
            refreshItem = null;
            // A fixed playlist cannot be refreshed, so the item is removed and refreshItem stays
            // null.
            menu.removeItem(R.id.refresh);
        }
        
        // Invoke the superclass to display the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Runs each time the menu is shown, so the checked items in the shuffle and repeat submenus
     * follow the stored modes, including changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu)
    {
        // Shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int shuffleId = (shuffleMode == ShuffleMode.SEQUENTIAL) ?
                                    R.id.shuffle_mode_off :
                                    R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        // Repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                int repeatModeId;
                // OFF and any unlisted mode check the off item.
                switch (getRepeatMode())
                {
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemRepeatMode = subMenu.findItem(repeatModeId);
                if (itemRepeatMode != null)
                {
                    itemRepeatMode.setChecked(true);
                }
            }
        }
        
        // Invoke the superclass to update the menu
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the toolbar and overflow items; IDs not handled here, or left with retval false, go
     * on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(
            MenuItem item)
    {
        // If we handled the event, remember that
        boolean retval = false;
        
        // Handle menu item selection
        switch (item.getItemId())
        {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
                
            // savePreferences runs first so the visible row and player state are stored before the
            // list is rebuilt.
            case R.id.refresh:
                // Save the state
                savePreferences();
                
                // Update the list of available items
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                
                // Handled.
                retval = true;
                break;
            
            case R.id.shuffle_mode_off:  // sequential
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:  // shuffle
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            
            // Repeat items are handled only when a playlist exists; otherwise the selection goes
            // on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
                
            // The stop action goes to the service even when it is playing another list.
            case R.id.stop:
                // Stop playing the audio
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                
                // Handled.
                retval = true;
                break;
            
            // Prefers the service's prepared track: listening_to with its title unless that is
            // empty or no_track, plus the URI for web links. Otherwise it uses the local current
            // item through buildNowPlayingText, and as a last resort a listening_to text built
            // from ColorNames.getName for themeColorIndex.
            case R.id.share:
            {
                // Share info on the service, if we have one
                String content = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    // Title
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        content = getString(R.string.listening_to, title);
                    }
                    
                    // URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasWebLink())
                    {
                        if (content.length() > 0)
                        {
                            content += " ";
                        }
                        content += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Show details on the current item
                    content = buildNowPlayingText(playlist.getCurrentItem());
                }
                
                // If we don't have content, use the default name
                if (content.length() == 0)
                {
                    content = getString(R.string.listening_to,
                                ColorNames.getName(this, themeColorIndex));
                }
                
                // Share whatever we have
                Intent intent = new Intent(Intent.ACTION_SEND);
                // A text/plain ACTION_SEND lets any app that accepts shared text receive the
                // content.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                
                // Start the activity
                startActivity(intent);
                
                // Handled.
                retval = true;
                break;
            }
        }
        
        // If we didn't handle it, invoke the superclass
        return retval || super.onOptionsItemSelected(item);
    }
    
    /**
     * Keys must match those read in onCreate. The scroll offset is re-read from the live
     * ScrollView only while the dialog is showing; otherwise that key is absent and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(
            Bundle outState)
    {
        // Invoke the superclass
        super.onSaveInstanceState(outState);
        
        // Save whether we were getting track info
        if (trackInfoItem != null)
        {
            // Absent when no lookup is running, so onCreate restores null.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        // Save the last known bad URL
        outState.putString("LastBad7Html", lastBadHtml);
        
        // Save whether we were watching track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoView is set once the dialog has been created, so a dialog never opened leaves
        // the stored offset alone.
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Get the scroller
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // We have the view. Get the scroll position.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        // Save the title
        outState.putString("TrackInfoTitle", trackInfoTitle);
        
        // Save the album
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        
        // Save the artist
        outState.putString("TrackInfoArtist", trackInfoArtist);
        
        // Save the year
        outState.putString("TrackInfoYear", trackInfoYear);
        
        // Save the Shoutcast info
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        
        // Save the description
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Save the progress state
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        
        // Save the intent to create the refresh action
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState)
    {
        // Invoke the superclass
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called once per ID by the managed showDialog mechanism; the instance is then reused until
     * removeDialog, and onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(
            int dialogId)
    {
        // Dialog to return, depending on what we create
        Dialog retval;
        
        // Create the correct dialog depending on its ID
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflate the view
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                
                // Build the dialog
                AlertDialog dialog =
                        new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear the flag so a later recreation does not reopen the
                    // dialog.
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which)
                    {
                        // No longer showing the track info
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog)
                    {
                        // No longer showing the track info
                        showingTrackInfo = false;
                    }
                })
                                .create();
                retval = dialog;
                break;
            }
                
            case DIALOG_GET_TRACK_INFO:
            {
                // Create a progress dialog indicating that we are
                // satisfying the user's request
                ProgressDialog progress = new ProgressDialog(this);
                retval = progress;
                
                // Configure the progress dialog
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling this dialog also cancels the running lookup.
                progress.setOnCancelListener(new TrackInfoCancelDialogListener());
                break;
            }

            default:
                retval =  super.onCreateDialog(dialogId);
                break;
        }
        
        // Return the requested dialog
        return retval;
    }
    
    /**
     * For DIALOG_TRACK_INFO it copies the stored strings into the view, hiding the heading, line
     * and text of each empty section. For DIALOG_GET_TRACK_INFO it starts the lookup suited to the
     * item: stream statistics for live streams, asset metadata for bundled files and remote
     * metadata for other URIs, each reporting to a listener or runnable built for this activity
     * and item.
     */
    @Override
    protected void onPrepareDialog(
            int dialogId,
            Dialog dialog)
    {
        // Invoke the parent method
        super.onPrepareDialog(dialogId, dialog);
        
        // Perform dialog-specific changes
        switch (dialogId) {
        case DIALOG_TRACK_INFO:
            // Abort if we are not showing the track info
            if (!showingTrackInfo)
            {
                break;
            }
            if (trackInfoView != null)
            {
                // Display the title, album, artist, year, Shoutcast info, and description
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View divider =
                        trackInfoView.findViewById(R.id.artist_heading);
                View boundary =
                        trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view, and the three are
                // shown or hidden together; album, year, trackInfoShoutcast and description below
                // repeat this pattern.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                divider =
                        trackInfoView.findViewById(R.id.album_heading);
                boundary =
                        trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                // Album follows the same show-or-hide rule as artist.
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                divider =
                        trackInfoView.findViewById(R.id.year_heading);
                boundary =
                        trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                // Year follows the same show-or-hide rule as artist.
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                divider =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                boundary =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // showTrackInfo sets trackInfoShoutcast to "" when the stats are null or empty,
                // which hides this section.
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                divider =
                        trackInfoView.findViewById(R.id.description_heading);
                boundary =
                        trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                // Description follows the same rule, and its branch also restores the scroll
                // position.
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (boundary != null)
                    {
                        boundary.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // Get the scroller
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // scrolling at once could be clamped to the old content height.
                        if (scrollView != null)
                        {
                            // We have the scroller. Scroll the view.
                            scrollView.post(new Runnable() {public void run()
                                {scrollView.scrollTo(0, trackInfoScrollY);}});
                        }
                    }
                }
            }
            break;
            
        case DIALOG_GET_TRACK_INFO:
        {
            // Use a local for the item being looked up
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                // Get the info associated with this item
                // without blocking the UI
                if (audioItem.trackType.isLiveStream())
                {
                    // Live stream. Get the stats from Shoutcast.
                    if (isNewHtml(audioItem.uri))
                    {
                        // Reset to the same item so onSaveInstanceState keeps saving it while the
                        // task runs.
                        trackInfoItem = audioItem;  // keep it marked as getting track info
                        Audio299626TrackInfoDownloadListener recipient = new Audio299626TrackInfoDownloadListener(this, audioItem);
                        HtmlLoadTask task = new HtmlLoadTask(recipient);
                        // Stored so the cancel listener and onDestroy can stop it.
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                    else
                    {
                        // Show the info as is
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                }
                else
                {
                    // Create a recipient to accept the result
                    trackInfoItem = audioItem;  // keep it marked as getting track info
                    // Non-stream items report through a loaded-listener built for this activity
                    // and item.
                    Audio299626TrackInfoLoadedListener recipient = new Audio299626TrackInfoLoadedListener(this, audioItem);
                    
                    // Get info on the URL
                    if (audioItem.isAsset())
                    {
                        // Load it from assets.
                        AssetInfoTask task = new AssetInfoTask(recipient);
                        trackInfoTask = task;
                        try
                        {
                            // Build the file path
                            String fileName = audioItem.uri;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; with a
                            // null or empty folder the uri is used alone.
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder)) ?
                                    folder + "/" + fileName :
                                    fileName;
                            // openFd throws IOException for a missing asset and for an asset
                            // stored compressed, since it needs an uncompressed entry.
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // On failure the pending state is cleared and a runnable that shows
                            // the info for this item without loaded metadata is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio299626TrackInfoShowRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Create the task to get the content from the URL.
                        RemoteInfoTask task = new RemoteInfoTask(recipient);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // No pending item, e.g. after clearPendingTrackItem, so the failure runnable is
                // posted instead of a lookup.
                handler.post(new Audio299626TrackInfoFailedRunnable(this));
            }
            break;
        }
        }
    }
    
    /**
     * Cancels a running lookup, drops the pending item and the service reference, and stops the
     * blink timer.
     */
    @Override
    protected void onDestroy()
    {
        // Invoke the superclass
        super.onDestroy();
        
        // Cancel any active task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        // Clear the track info currently being acquired
        trackInfoItem = null;
        
        // Lose the service reference
        audioService = null;
        blinker.stop();
    }
    
    /**
     * Stores the visible row, the player state and the current index each time the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause()
    {
        // Invoke the superclass
        super.onPause();
        
        // Save the state
        savePreferences();
        
        // Cleared here; onRetainCustomNonConfigurationInstance sets it.
        retainingInstance = false;
    }
    
    @Override
    protected void onResume()
    {
        // Invoke the superclass
        super.onResume();
    }
    
    /**
     * Binds to AudioService unless a bind is active or requested, and registers the three
     * receivers once each; onStop undoes both. Ends with updateSeekBar, which works from whatever
     * service reference is already held.
     */
    @Override
    protected void onStart()
    {
        // Invoke the superclass
        super.onStart();
        
        // Save the preferred podcast stream type
        streamType = PodcastPreferences.getPlayerType(this);
        
        // Try to bind to the service
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed but does not deliver
            // this intent to onStartCommand, so the action serves only to identify the bind.
            Intent intent = new Intent(
                    "com.dj.dalinda.tiktok.original.mix.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        
        // Create the receiver for change in playback state
        if (audioServiceReceiver == null)
        {
            // Filter for every broadcast AudioServiceReceiver handles; an action missing here
            // would never reach it.
            IntentFilter intentFilter = new IntentFilter(
                    "com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.ERROR");
            // CATEGORY_DEFAULT is added so broadcasts sent with that category still match the
            // filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Only senders holding RECEIVER_PERMISSION can deliver to this receiver.
                registerReceiver(audioServiceReceiver, intentFilter, AudioService.RECEIVER_PERMISSION, null);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                // The ringtone receiver uses the same sender permission as the audio receiver.
                registerReceiver(ringtoneReceiver, intentFilter, AudioService.RECEIVER_PERMISSION, null);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.Audio299626.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                // Covers the five manager results handled in PlaylistManagerReceiver.
                registerReceiver(playlistManagerReceiver, intentFilter, AudioService.RECEIVER_PERMISSION, null);
            }
        }
        
        // Update the seek bar
        updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds from the service, unregisters the receivers, and drops cached views so
     * onStart looks them up again.
     */
    @Override
    protected void onStop()
    {
        // Invoke the superclass' method
        super.onStop();

        // Save the playlist, if it is expandable
        if (playlistExpandable && !Audio299626_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        // Stop the cache task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbind this activity from the service
        if (serviceBound || bindRequested)
        {
            // A requested bind is unbound as well, even if onServiceConnected has not run yet.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Release the receivers
        if (audioServiceReceiver != null)
        {
            // Unregistering pairs with the registration in onStart, so the receivers do not
            // outlive the started state.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // We have lost our connection with the player
        titleView = null;
        // The next updateSeekBar or resetSeekBar looks the bar up again.
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }
    
    // Change the toolbar color
    @Override
    protected void onToolbarSwatchReady(
            int vibrantColor,
            int tintColor)
    {
        // Save the color
        if (vibrantColor != -1)
        {
            // -1 means no vibrant color was found; the background is then left alone but the tint
            // below is still applied.
            toolbarColor = vibrantColor;
            
            // Get the player's toolbar
            LinearLayout playerToolbar =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (playerToolbar != null)
            {
                playerToolbar.setBackgroundColor(toolbarColor);
            }
        }
        
        // Adjust the color of items on the screen
        applyColors(tintColor);
    }
    
    /**
     * Dispatches on the view ID. Play hands the whole playlist to the service and starts from the
     * playlist's current index; prev and next go to the service only when it is on this list, and
     * otherwise just move the local current index and rebind the rows.
     */
    @Override
    public void onClick(
            View theView)
    {
        // Handle it
        if (theView != null)
        {
            // Get the view
            int viewId = theView.getId();
            if (viewId == R.id.play)
            {
                // Start playing the audio
                if (audioService != null)
                {
                    // Send our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    
                    // Start playing the audio
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Index 0 is used only when there is no playlist.
                    int trackIndex = (playlist != null) ?
                            playlist.getCurrentIndex() :
                                0;
                    intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 matches the value onStart sends with its bind intent.
                    intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause the currently playing audio
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                // Stop playing the audio
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Go to the previous track
                if (isPlayingPlaylist())
                {
                    // We are playing this playlist, so tell the service
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // We aren't playing this playlist,
                    // so modify the current playlist
                    playlist.previous();
                    
                    // Update the playlist display
                    RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // No playlist
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                // Advance to the next track
                if (isPlayingPlaylist())
                {
                    // We are playing this playlist, so tell the service
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // We aren't playing this playlist,
                    // so modify the current playlist
                    playlist.next(AdvanceReason.MANUAL);
                    
                    // Update the playlist display
                    RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // No playlist
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // If shuffle is currently active, turn it off; otherwise, turn it on
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on and is turned off.
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    // Turn it on
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    
                }
                else
                {
                    // Turn it off
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Move to the next repeat state
                RepeatMode mode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a confirmation
                // toast.
                switch (mode)
                {
                    case OFF:
                        // Move to one track
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        // Move to all tracks
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Move to off
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                        
                    default:
                        break;
                }
            }
        }
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(
            int trackPosition)
    {
        // Start playing the selected track
        if (trackPosition >= 0)
        {
            // Play the track
            playTrack(trackPosition);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    // PlaylistAdapter.ItemContextMenuListener
    @Override
    public void onCreateItemContextMenu(
              ContextMenu menu,
              int trackIndex)
    {
        // Menu title
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            // Get the audio item
            AudioItem audioItem = playlist.getItem(trackIndex);
            
            // Set the title
            if (audioItem != null)
            {
                // With an item, the header shows its title and a track info entry is added;
                // without one only the generic header is set.
                menu.setHeaderTitle(audioItem.title);
                // The track index is passed as the item ID so onContextItemSelected can recover it
                // with getItemId.
                menu.add(MENU_GROUP_TRACK_INFO,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the flag-gated entries below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Whether we add items depends on the preference
            if (ringtoneEnabled && hasCellular())
            {
                // Set as ringtone
                menu.add(MENU_GROUP_SET_AS_RINGTONE,
                  trackIndex,
                  0,
                  R.string.audio_context_menu_ringtone);
            }
            // Unlike the ringtone entry, notification and alarm entries do not require telephony,
            // matching setAs.
            if (notificationEnabled)
            {
                // Set as notification sound
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION,
                  trackIndex,
                  0,
                  R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                // Set as alarm ringtone
                menu.add(MENU_GROUP_SET_AS_ALARM,
                  trackIndex,
                  0,
                  R.string.audio_context_menu_alarm_sound);
            }
            // Share builds its text with buildNowPlayingText when selected.
            if (shareEnabled)
            {
                // Share the song
                menu.add(MENU_GROUP_SHARE_TRACK,
                  trackIndex,
                  0,
                  R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * The item ID is the track index; -1 and unknown groups go to the base class. Every known
     * group returns true, even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(
            MenuItem item)
    {
        // The index comes from the item ID set in onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        
        // Whether we handled the event
        boolean retval;
        
        // Handle menu item selection
        if (trackIndex != -1)
        {
            // Handle the event
            switch (item.getGroupId())
            {
                case MENU_GROUP_SET_AS_RINGTONE:
                    // If we are allowed to set ringtones, do so
                    if (ringtoneEnabled)
                    {
                        // The write-settings grant is obtained first, through requestWriteSettings
                        // and onActivityResult, and storage permission after it inside
                        // setAsWithPermission.
                        if (canWriteSettings())
                        {
                            setAsWithPermission(REQUEST_RINGTONE,
                                    trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_RINGTONE,
                                    trackIndex);
                        }
                    }
                    break;
                    
                case MENU_GROUP_SET_AS_NOTIFICATION:
                    // If we are allowed to set notification sounds, do so
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsWithPermission(REQUEST_NOTIFICATION,
                                    trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_NOTIFICATION,
                                    trackIndex);
                        }
                    }
                    break;
                    
                case MENU_GROUP_SET_AS_ALARM:
                    // If we are allowed to set alarm sounds, do so
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsWithPermission(REQUEST_ALARM,
                                    trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_ALARM,
                                    trackIndex);
                        }
                    }
                    break;
                    
                // Shares the selected track, which may differ from the one the service is playing.
                case MENU_GROUP_SHARE_TRACK:
                    // If we are allowed to share items, do so
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // We have an audio item. Share it.
                                String content = buildNowPlayingText(audioItem);
                                if (content.length() == 0)
                                {
                                    content = getString(R.string.listening_to,
                                                ColorNames.getName(this, themeColorIndex));
                                }
                                
                                // Share the track info
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                            }
                            else
                            {
                                // Cannot get audio
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // No playlist
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                    
                case MENU_GROUP_TRACK_INFO:
                    // Confirm that we have an item
                    // to display track info for
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioItem.trackType.isLiveStream();
                            // Setting the pending item before showDialog lets onPrepareDialog
                            // start the lookup for it.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                    
                case MENU_GROUP_DOWNLOAD:
                    // Download and play the selected item
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if ((audioItem != null) &&
                                audioItem.isDownloadable() &&
                                        !audioItem.trackType.isLiveStream())
                        {
                            // Download it
                            if (cacheService != null)
                            {
                                // true as the third argument asks for playback after the download,
                                // the same as AUTOPLAY true in the intent fallback below.
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                // Use an intent to start
                                // the download and play
                                Intent intent = new Intent(
                                        "com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                // Without a bound cache service the same request goes to
                                // AudioCacheService as a DOWNLOAD intent.
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                    
                case MENU_GROUP_DOWNLOAD_ONLY:
                    // Download the selected item without playing it
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if ((audioItem != null) &&
                                audioItem.isDownloadable() &&
                                        !audioItem.trackType.isLiveStream())
                        {
                            // Download it
                            if (cacheService != null)
                            {
                                // Same as the download group but with playback after the download
                                // turned off.
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                // Use an intent to start
                                // the download
                                Intent intent = new Intent(
                                        "com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                // Cancelling needs a bound cache service; there is no intent fallback.
                case MENU_GROUP_CANCEL:
                    // Cancel the download of the selected item
                    if ((playlist != null) && (cacheService != null))
                    {
                        // Get the selected item
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Cancel the download
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                    
                // Both groups replay the track from the menu through playTrack.
                case MENU_GROUP_PLAY_FILE:
                case MENU_GROUP_RESUME:
                    // Start playing the selected track
                    playTrack(trackIndex);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    
                // Pauses only when the chosen row is the current track of this list in the
                // service.
                case MENU_GROUP_PAUSE:
                    // If this is the current track,
                    // and we are playing, then pause playing
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                    
                // Stops only when the chosen row is the current track of this list in the service.
                case MENU_GROUP_STOP:
                    // If this is the current track,
                    // and we are playing, then stop playing
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                    
                // For the track the service is on, the player also seeks to 0 and the stored
                // progress is reset when the cache service is bound; for other tracks only the
                // stored progress is reset, which needs the cache service.
                case MENU_GROUP_RESET_PROGRESS:
                    // If this is the current track,
                    // reset the position
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        if (playlist.isSameList(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            // Reset the progress
                            cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            changed = true;
                        }
                        
                        // Update the list
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged(); 
                            }
                        }
                    }
                    break;
                    
                // Without a bound cache service the delete goes to AudioCacheService as a DELETE
                // intent.
                case MENU_GROUP_DELETE_DOWNLOAD:
                    // Delete the selected track
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // Delete the audio from the cache
                                cacheService.deleteAudio(audioItem.uri);
                            }
                            else
                            {
                                // Use an intent to delete
                                // the audio from the cache
                                Intent intent = new Intent(
                                        "com.dj.dalinda.tiktok.original.mix.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                
                // Unknown groups return here and skip the retval = true below.
                default:
                    // Defer to the superclass
                    return super.onContextItemSelected(item);
            }
            retval = true;
        }
        else
        {
            retval = super.onContextItemSelected(item);
        }
        
        return retval;
    }
    
    /**
     * Hands inPlaylist to the service while keeping the service's track. When the service's list
     * is not identical to this.playlist (callers set it to inPlaylist first) but is the same list,
     * the service's current item is located in inPlaylist and made current there; a service on a
     * different list makes it return without changes. The service's player state is copied into
     * inPlaylist before the hand-off.
     */
    private void adoptPlaylist(
            Playlist inPlaylist)
    {
        // Do we have a service and a new playlist?
        if ((audioService != null) && (inPlaylist != null))
        {
            // Yes. Does the service have a playlist?
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.isLoggingEnabled();
                
                // The service has a playlist. Does it need our updates?
                if (!oldPlaylist.isIdentical(this.playlist))
                {
                    // Only adopt it if it is the same playlist
                    if (!oldPlaylist.isSameList(inPlaylist))
                    {
                        return;
                    }
                    
                    // Get the index of the track that the service is on
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but its current item is not item 4, so
                    // inPlaylist is searched, first by item and then by URI; found at 7, index 7
                    // becomes current, and not found leaves inPlaylist's own index.
                    if ((newIndex == -1) ||
                            !AudioItem.areSameTrack(oldPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem()))
                    {
                        // The current index for the playlist does
                        // not appear to be the same as the item
                        // in the audio service, so search for the
                        // playing item in the inbound playlist
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null)
                        {
                            newIndex = inPlaylist.indexOf(savedItem);
                            if (newIndex == -1)
                            {
                                newIndex = inPlaylist.indexOfUri(savedItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // Did we find it?
                    if (inPlaylist.isValidIndex(newIndex))
                    {
                        // We found it. Set the index.
                        inPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The loaded list takes the service's playback state so savePreferences stores the
                // real state.
                inPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service had no list or the lists matched; the service then
            // holds inPlaylist.
            audioService.setPlaylist(inPlaylist);
            audioService.resumePosition = 0;
        }
    }
    
    /**
     * Both icons are read back from the stored preferences, not from either playlist.
     */
    private void updatePlayerUi()
    {
        // Update shuffle
        ShuffleMode shuffleMode = getShuffleMode();
        setShuffleIcon(shuffleMode);
        
        // Update repeat
        RepeatMode repeatMode = getRepeatMode();
        setRepeatIcon(repeatMode);
    }
    
    /**
     * Stores the first completely visible row as listIndex (0 when no row is fully visible), plus
     * the playlist's player state name and current index; nothing is saved before layoutManager
     * exists.
     */
    private void savePreferences()
    {
        // Only if we have a layout manager
        if (layoutManager != null)
        {
            // Get the top index
            int topIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
            {
                topIndex = 0;
            }
            
            // Save the top index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Matches the code set in setAsWithPermission and, on a grant, calls setAs with the saved
     * track index; an empty grantResults, as when the request is interrupted, counts as denial.
     * The pending state is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Handle the permission result
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission was granted. Perform the operation.
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission was granted. Perform the operation.
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case REQUEST_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission was granted. Perform the operation.
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                // Invoke the superclass method for all other requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Clear the pending request code and track index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * The result code is not used; the grant is re-checked with canWriteSettings instead. A kept
     * request continues into setAsWithPermission, which may next ask for storage permission.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        // Process the result
        switch (requestCode)
        {
            case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Permission was granted. Perform the operation.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // Permission was denied or request was cancelled.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result, including this one, also goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * When returning from the stopped state with an expandable list, an EXPANDED status re-expands
     * and a SAVED status reloads with the one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        // Invoke the superclass
        super.onRestart();
        
        // If we are able to expand the playlist...
        if (playlistExpandable)
        {
            // Update ads
            AdLoader.refresh();
            
            // Expand or reload the playlist depending on its status
            PlaylistStatus status = Audio299626_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }
    
    /**
     * Sets retainingInstance during a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Indicate that we are retaining state objects
        retainingInstance = true;
        
        // Invoke the superclass
        return super.onRetainCustomNonConfigurationInstance();
    }
}
