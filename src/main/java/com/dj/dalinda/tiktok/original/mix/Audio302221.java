/*
 * Runs an audio playlist screen: it lists the tracks, drives playback through a bound
 * AudioService, and shows the position, title, and play state that the service reports back by
 * broadcast. The playlist is either built directly from resource arrays or obtained from the
 * Audio302221_PlaylistManager service, which loads, expands and saves it and answers with
 * broadcasts; each result replaces mPlaylist and is handed to the service. Shuffle and repeat
 * modes live in a shared preferences file and are reapplied to every new playlist. Row context
 * menus set a track as a system sound after a write-settings and storage permission chain, share
 * it, or fetch its details into a dialog. Binding and the three receivers are set up in onStart
 * and torn down in onStop, so every broadcast handler runs only between those calls.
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

/**
 * Acts as the click listener for every transport and indicator button wired in onCreate, and as
 * the row-click and row-context-menu callback for the PlaylistAdapter built in updateAdapter.
 */
public class Audio302221 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener 
{
	private static boolean defaultEnabled = true;
	
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    // Activity result event IDs.
    private static final int WRITE_SETTINGS_REQUEST = 50;
    
    // Dialog event IDs.
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * The progress dialog for this ID does more than show a spinner: its onPrepareDialog branch
     * starts the fetch for gettingTrackInfo each time it is shown.
     */
    protected static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    
    // Permission event IDs.
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * These three codes are also stored in pendingPermissionRequest and passed as the request code
     * to requestPermissions, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Both hold -1 when no sound-setting request is waiting; they carry the request across the
     * settings screen and the permission prompt, and every exit path resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasTelephony() {
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    
    /**
     * Created once by showToast and reused, so a new message replaces the text of the visible
     * toast instead of queuing another.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Both start at the same placeholder value and are overwritten by applyToolbarTheme; the
     * indicator methods read them to colour shuffle and repeat as on or off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Binding flags: serviceBindRequested stops onStart and playTrackAt from binding twice before
     * the connection arrives, and onStop unbinds if either playback flag is set.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * All start enabled and are never changed here; each decides whether its context-menu entry is
     * added and whether the matching selection is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioService mAudioService;
    private AudioCacheService mCacheService;
    private CacheCleanupTask cacheTask;
	private final Handler handler = new Handler();

	/**
	 * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once refreshMenuItem is known. It survives rotation through the saved
	 * state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether the options menu keeps its refresh item; true only when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;

	/**
	 * True when the track resources can be expanded by the playlist manager; onStop and onRestart
	 * save, reload or re-expand only in that case.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 means not chosen yet; onCreate fills it from ColorNames, and the share actions use its
	 * name as fallback text.
	 */
	int mTintColor = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * When true, the next service connection or adapter update starts track 0 and clears the flag;
	 * onCreate always resets it to false.
	 */
	private boolean refreshPending;
	private int initialRotation = -1;
	private Playlist mPlaylist;
	private boolean retainingConfiguration;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored on rotation; the receiver compares it with the no_track string.
     */
    private String statusText;

	/**
	 * Content of the track-info dialog, kept in fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can carry it across rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isNewErrorHtml against a live-stream URI; while equal, the info dialog is shown
	 * without downloading.
	 */
	volatile String lastBadHtml;

	/**
	 * Track whose details are being fetched; non-null also means a fetch must be restarted after
	 * rotation, since it is saved as a Parcelable.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
    private CacheHelper cacheSession;
	private View trackInfoView;

    private MenuItem refreshMenuItem;

    // Service connection management.
    private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs once the bound service arrives. It stores the service, refreshes the seek bar, and
		// reconciles playlists: if the service already holds the same list, that copy replaces
		// mPlaylist so the view follows what is really playing; if the service holds nothing, it
		// receives mPlaylist. In both cases auto-play is turned off and the resume position reset.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        mAudioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
	        updateSeekBar();
	        
	        // A service left paused before this screen connected gets the same blinking time
	        // display the Paused broadcast would start.
	        if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
	        	if (blinkTimer != null) {
	        		blinkTimer.start();
	        	}
	        }
	        
	        if ((mPlaylist != null) && (mAudioService != null)) {
	        	Playlist updated = mAudioService.getPlaylist();
	        	if ((updated != null) && (updated.size() != 0)) {
	        		// Only an equivalent list is adopted; a different non-empty list in the
	        		// service is left untouched.
	        		if (mPlaylist.isSameList(updated)) {
	        			mPlaylist = updated;
	        			// We don't want the restored playlist to start playing automatically.
	        			mAudioService.resumePosition = 0;
	        			mAudioService.setAutoPlay(false);
	        			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        			if (adapter != null) {
	        				adapter.setPlaylist(updated);
	        			}
		    		}
	        	} else {
		    		// An empty or missing service playlist is replaced by ours without starting
		    		// playback.
		    		mAudioService.setPlaylist(mPlaylist);
        			mAudioService.resumePosition = 0;
        			mAudioService.setAutoPlay(false);
	        	}
		    	
		    	// Playback of the first track was requested before the service existed; it starts
		    	// now and the request is cleared so it runs once.
		    	if (refreshPending) {
	        		playTrackAt(0);
		    		refreshPending = false;
		    	}
	        }
	        
	        // Indicators are redrawn from the stored preferences, not from the adopted playlist.
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; mAudioService stays set until onDestroy.
			serviceBound = false;
		}
    };

    /**
     * Tracks the cache service connection; on connect it tells the service which file holds this
     * screen's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            mCacheService = (AudioCacheService) binder.serviceRef.get();
	        cacheBound = true;
	        mCacheService.setPendingFile("Audio302221_cache.dat");
        }

        @Override
    	public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops cacheSession along with the binding.
			cacheSession = null;
		}
    };

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Starts false, so the first tick hides the time and the next shows it, alternating for as
		// long as the timer runs.
		private boolean timeVisible = false;

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
	            	currentTimeView.setVisibility(View.VISIBLE);
				} else {
			    	currentTimeView.setVisibility(View.INVISIBLE);
				}
	            
	            timeVisible = !timeVisible;
			}
		}
	});

    /**
     * Polls the service once a second while it plays and mirrors the position into the seek bar
     * and the current-time label.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (mAudioService != null) {
				if (seekBar != null) {
					int position = mAudioService.getPosition();
			        // -1 means the service has no position; the label then reads 0:00.
			        if (position != -1) {
			        	seekBar.setProgress(position);
			        	setCurrentTimeText(TimeFormat.format(position));
		            } else {
		            	seekBar.setProgress(position);
		            	setCurrentTimeText("0:00");
		            }
		            
		            // Reposts itself only while playing, so a pause or stop ends the polling after
		            // one last update.
		            if (mAudioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, 1000L);
		            }
				} 
	        }
		}
    };

    /**
     * Package-private hooks that reset the fetch task, the saved dialog scroll, and the pending
     * item; the code that calls them is in other classes.
     */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        gettingTrackInfo = null;
    }

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
    		playTrackAt(position);
    		getAnalyticsEventName();
    		getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group ID of each entry selects the action in onContextItemSelected, and the item ID
	 * carries the row position: for example, row 3 yields items (6,3), (1,3), (2,3), (3,3) and
	 * (4,3). Nothing is added for an invalid index, and the track-info entry appears only when the
	 * item exists.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (mPlaylist != null) {
	    	if (mPlaylist.isValidIndex(position)) {
	    		AudioItem item = mPlaylist.getItem(position);
	    		if (item != null) {
	    			menu.setHeaderTitle(item.title);
	    			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    		} else {
	    			menu.setHeaderTitle(R.string.audio_context_menu_title);
	    		}
	    		// The ringtone entry also needs telephony, so it is hidden on devices reporting no
	    		// phone type.
	    		if ((ringtoneMenuEnabled) && hasTelephony()) {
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
	}

	/**
	 * Hooks for the base activity: analytics title and type, no custom window colour, not a detail
	 * screen, toolbar shown.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302221_activity_title);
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
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent screens, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The static helper decides reachability for the "material" style.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, so callers may pass only the three types.
	 */
	private String getSoundTypeName(int soundType) {
  		String result;
  		
  		switch (soundType) {
	  		case RingtoneManager.TYPE_RINGTONE:
	  			result = getString(R.string.ringtone);
	  			break;
	  		case RingtoneManager.TYPE_NOTIFICATION:
	  			result = getString(R.string.notification_sound);
	  			break;
	  		case RingtoneManager.TYPE_ALARM:
	  			result = getString(R.string.alarm_sound);
	  			break;
	  		default:
	  			throw new IllegalArgumentException("Invalid type: " + soundType);
  		}
   		
 		return result;
	}


	/**
	 * Builds share text from the item: title plus whichever of artist, album and year are
	 * non-empty, joined by commas in brackets, then the URI if the item has a web link. Example:
	 * title T, artist A, album B, no year gives "T (A, B)"; title T alone gives "T". With no title
	 * the URI alone is used. The result is always passed through the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += item.title + " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				} else {
					trackDescription = item.title;
				}
				// The link follows after one space, or stands alone if nothing was written before
				// it.
				if (item.hasWebLink()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					trackDescription = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackDescription);
	}

    /**
     * From API 23 the app must hold the write-settings grant to change system sounds; earlier
     * versions need no check and report true.
     */
    private boolean canWriteSettings() {
  		boolean canWrite;
  		if (Build.VERSION.SDK_INT >= 23) {
  			canWrite = Settings.System.canWrite(this);
	  	} else {
  			canWrite = true;
	  	}
  		
  		return canWrite;
    }

    /**
     * Records the request, then asks the user to grant write-settings access. OK opens the system
     * settings page for this package with WRITE_SETTINGS_REQUEST, and onActivityResult resumes the
     * flow. Cancel, back, or any other button clears the pending request.
     */
    private void handleWriteSettingsPermission(int eventId, int trackIndex) {
        pendingPermissionRequest = eventId;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
	                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dj.dalinda.tiktok.original.mix"));
								Audio302221.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
        		},
        		new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
    		});
    }

    /**
     * Second step of setting a sound: make sure external storage can be written, then call
     * setAsSound for the pending type. When the permission is missing, the request is made either
     * after an explanation dialog or directly, and onRequestPermissionsResult finishes the job
     * using pendingTrackIndex.
     */
    private void handleStoragePermission(int eventId, int trackIndex) {
        pendingPermissionRequest = eventId;
        pendingTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation when the user denied before; only OK in that
            // dialog triggers the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
                    		@Override
                    		public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest is used as the request code, so
                                        // the result branch matches the sound type stored above.
                                        ActivityCompat.requestPermissions(Audio302221.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
								}
                            }
 				        },
                		new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
							}
						}
				);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, eventId);
            }
        } else {
        	// We have storage permission - go ahead and set the sound.
        	switch (eventId) {
        		case REQUEST_RINGTONE_PERMISSION:
        			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        			break;
        		case REQUEST_NOTIFICATION_PERMISSION:
        			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        			break;
        		case REQUEST_ALARM_PERMISSION:
        			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        			break;
        	}
	        
	        // Granted-already path: the request is finished here, so the pending values are
	        // cleared. An eventId outside the three codes does nothing.
	        pendingPermissionRequest = -1;
	        pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, and a live item. Live
     * streams cannot be set, and ringtones are refused on devices without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type. Each failure
     * shows its own toast instead.
     */
    private void setAsSound(int trackIndex, int soundType) {
    	AudioItem item = null;
    	
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (mPlaylist != null) {
    			if (mPlaylist.isValidIndex(trackIndex)) {
    				item = mPlaylist.getItem(trackIndex);
    			}
    			if (item != null) {
    				if (item.trackType.isLiveStream()) {
    	    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    				} else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
    	    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
						intent.putExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_TYPE", soundType);
				        startService(intent);
    				}
    			} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist; maxAge is in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.action.LOAD", null, this, Audio302221_PlaylistManager.class);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio302221_playlist.json");
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
            if (!"com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR".equals(action)) {
                }		
    		}
    	}
    }


    /**
     * Turns the playback service's broadcasts into UI updates. Everything is ignored unless the
     * service is playing this screen's playlist, so another screen's playback cannot change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
	            if ("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED".equals(action)) {
		           	String state = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.STATE");
	            	intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
		            // valueOf throws on a null or unknown state string; the extra must carry a
		            // PlaybackState name.
		            switch (AudioService.PlaybackState.valueOf(state)) {
		    			// A new track is loading: show its title, show the pause button, stop
		    			// blinking, and reset the position to zero.
		    			case Preparing:
		    	            if (mAudioService != null) {
	    	    				setTrackTitle(mAudioService.getTrackTitle());
	    	    			}
	    	    			updatePlayPauseButtons(true);
	    	    			if ((blinkTimer != null) && (currentTimeView != null)) {
	    	    				blinkTimer.stop();
		                    	currentTimeView.setVisibility(View.VISIBLE);
	    	    			}
	    	            	if (seekBar != null) {
	    	            		seekBar.setProgress(0);
		        			}
	    	            	setCurrentTimeText("0:00");
		    				break;
	                    case Stopped:
	                    	// The seek bar may have been dropped in onStop, so it is looked up
	                    	// again before being reset.
	                    	if (seekBar == null) {
	                    		seekBar = (SeekBar) findViewById(R.id.seekbar);
	                    	}
	                    	if (seekBar != null) {
	                    		seekBar.setProgress(0);
		        			}
	                    	setCurrentTimeText("0:00");
	                    	updatePlayPauseButtons(false);
	                    	if ((blinkTimer != null) && (currentTimeView != null)) {
	                    		blinkTimer.stop();
		                    	currentTimeView.setVisibility(View.VISIBLE);
	                    	}
		                    // A stopped player clears the title unless it already shows the
		                    // no_track text.
		                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
		                        setTrackTitle("");
		                    }
	                    	break;
	                    // updateSeekBar reads duration and position again and restarts the
	                    // once-a-second polling.
	                    case Playing:
	            	        updateSeekBar();
	                        updatePlayPauseButtons(true);
	                    	if ((blinkTimer != null) && (currentTimeView != null)) {
	                    		blinkTimer.stop();
		                    	currentTimeView.setVisibility(View.VISIBLE);
	                    	}
	                    	break;
	                    // Pausing leaves the position frozen and blinks it through blinkTimer.
	                    case Paused:
	    	    			updatePlayPauseButtons(false);
	                    	if (blinkTimer != null) {
	                    		blinkTimer.start();
	                    	}
	                    	break;
	                    default:
	                    	break;
	                }
		           	// Rows are redrawn for every state change so per-row indicators match the new
		           	// state.
		           	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		           	if (adapter != null) {
		           		adapter.notifyDataSetChanged();
		           	}
	            } else if ("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
	            		// The seek position extra falls back to 0 when missing.
	            		int position = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.extra.SEEK_POSITION", 0);
		            	seekBar.setProgress(position);
		            	setCurrentTimeText(TimeFormat.format(position));
	    			}
	    		} else if ("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    			String title = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.NOW_PLAYING_TEXT");
	    			// Empty text becomes no_track; non-empty text is also blanked while the
	    			// service is stopped, unless the title already reads no_track, matching the
	    			// Stopped branch.
	    			if ((title == null) || (title.length() == 0)) {
	    				title = getString(R.string.no_track);
	    			} else {
		                if (mAudioService != null) {
		    	            if (mAudioService.getState() == AudioService.PlaybackState.Stopped) {
			                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
			                        title = "";
			                    }
		    	            }
		                }
	    			}
	    			setTrackTitle(title);
	    		} else if ("com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED".equals(action)) {
	            } else if ("com.dj.dalinda.tiktok.original.mix.broadcast.ERROR".equals(action)) {
	            	// A null error message leaves the current title in place.
	            	String error = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.ERROR_MESSAGE");
	            	if (error != null) {
	            		setTrackTitle(error);
	            	}
	            }
			}
    	}
    }
    
    /**
     * Receives the playlist manager's answers. A loaded or expanded playlist replaces mPlaylist,
     * takes the stored repeat and shuffle modes, is synced into the service and the adapter, and
     * the indicators are redrawn. A missing saved playlist triggers an expansion; an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	        if ("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before mPlaylist is replaced: true when the service has no playlist or
	        	// holds the same list as the old mPlaylist, so only that case gets the new list
	        	// forced into the service below.
	        	boolean playing = ((mAudioService != null) && 
	                    ((mAudioService.getPlaylist() == null) || 
	                    (mAudioService.getPlaylist().isSameList(mPlaylist))));
	        	
	        	Playlist updated;
	            // Modes are read from preferences first, so the new list takes the user's settings
	            // and not those stored inside it.
	            Playlist.RepeatMode repeat = getRepeatMode();
	            Playlist.ShuffleMode mode = getShuffleMode();
	        	// The manager hands the result over through a static field, not through the
	        	// broadcast.
	        	updated = Audio302221_PlaylistManager.getCurrentPlaylist();
	        	if (updated != null) {
	            	mPlaylist = updated;
	                mPlaylist.repeatMode = repeat;
	                mPlaylist.shuffleMode = mode;
	                syncServicePlaylist(mPlaylist);
	            	
	            	updateAdapter();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
	            	
		        	// The merged playlist, with the current modes, is written back through the
		        	// manager.
		        	savePlaylist();
		        			        	
		        	if (playing) {
	                	mAudioService.setPlaylist(mPlaylist);
	        			mAudioService.resumePosition = 0;
		        	}
		        	
		        	updateSeekBar();
		            // A paused service that still plays this list shows the blinking time after
		            // the refresh.
		            if ((mAudioService != null) && (isPlaylistPlaying())) {
		            	if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
		            		if (blinkTimer != null) {
		            			blinkTimer.start();
		            		}
		            	}
		            }
	            }
	            
	        } else if ("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No saved copy could be used, so the list is rebuilt from the resources.
	        	expandPlaylist();
	        } else if ("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same merge as for a loaded list, without saving here, since expandPlaylist asks
	        	// the manager to save after expanding.
	        	boolean playing = ((mAudioService != null) && 
	                    ((mAudioService.getPlaylist() == null) || 
	                    (mAudioService.getPlaylist().isSameList(mPlaylist))));
	            
	        	Playlist updated;
	            Playlist.RepeatMode repeat = getRepeatMode();
	            Playlist.ShuffleMode mode = getShuffleMode();
                updated = Audio302221_PlaylistManager.getCurrentPlaylist();
	            if (updated != null) {
	            	mPlaylist = updated;
	                mPlaylist.repeatMode = repeat;
	                mPlaylist.shuffleMode = mode;
	                syncServicePlaylist(mPlaylist);
	            	
	            	updateAdapter();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
		        	
		        	if (playing) {
	                	mAudioService.setPlaylist(mPlaylist);
	        			mAudioService.resumePosition = 0;
		        	}
		        	
	            }
	        	// Runs even when the manager returned no playlist, so the spinner never stays on
	        	// after an expansion reply.
	        	stopRefreshAnimation();
	        } else if ("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// valueOf throws on an unknown status name; a missing extra is skipped.
	        	String statusCode = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.STATUS");
	        	if (statusCode != null) {
		        	PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
		        	switch (status) {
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

    // Hands the updated playlist to the service, keeping the position of the track being played.
    private void syncServicePlaylist(Playlist playlist) {
    	// A service holding no playlist receives the new one directly. Otherwise, if the lists
    	// differ in content but not in identity, the current index is carried over so the playing
    	// track keeps its place. Callers pass mPlaylist, so the identity check and the argument
    	// refer to the same list.
    	if ((mAudioService != null) && (playlist != null)) {
    		Playlist orig = mAudioService.getPlaylist();
    		if (orig != null) {
    			Playlist.isLoggingEnabled();
    			if (!orig.isIdentical(mPlaylist)) {
    				// A different list is left alone and not handed to the service at all.
    				if (!orig.isSameList(playlist)) {
    					return;
    				}
    				// Try to find the index of the currently-playing track in the original playlist.
    				int adjustedIndex = orig.getCurrentIndex();
    				// The stored index is kept only while it still points at the service's current
    				// item; otherwise the item is searched in the new list, first as an item and
    				// then by URI. For example, if the playing track moved from position 4 to
    				// position 2, indexOf returns 2.
    				if ((adjustedIndex == -1) || !AudioItem.areSameTrack(orig.getItem(adjustedIndex), mAudioService.getCurrentItem())) {
    					// Try to find the track in the updated list.
    					AudioItem playingItem = mAudioService.getCurrentItem();
    					if (playingItem != null) {
    						adjustedIndex = playlist.indexOf(playingItem);
    						if (adjustedIndex == -1) {
    							adjustedIndex = playlist.indexOfUri(playingItem.uri);
    						}
    					} else {
    						adjustedIndex = -1;
    					}
    				}
    				// An index not found, -1, is never written, so the new list keeps its own
    				// current index.
    				if (playlist.isValidIndex(adjustedIndex)) {
    					playlist.setCurrentIndex(adjustedIndex);
    				}
    			}
    			// The new list takes the service's play state, which savePlaybackState later
    			// stores.
    			playlist.playerState = mAudioService.getState();
    		}
    		// Every path that gets here hands the list to the service and restarts any resume from
    		// zero.
    		mAudioService.setPlaylist(playlist);
    		mAudioService.resumePosition = 0;
    	}
    }

    /**
     * Shows exactly one of the play and pause buttons. A playing state counts only while the
     * service is playing this screen's playlist; otherwise the play button is shown. The buttons
     * are looked up lazily because onStop and onCreate may leave them unset.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	if (isPlaying) {
	    	isPlaying = isPlaylistPlaying();
    	}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
		    if (isPlaying) {
			    pauseButton.setVisibility(View.VISIBLE);
			} else {
			    pauseButton.setVisibility(View.GONE);
			}
		}
    }

	/**
	 * Looked up on every call because onStop clears the cached seek bar. The bar is enabled only
	 * while the service plays this playlist; its maximum is the track duration once the service is
	 * prepared, and the once-a-second polling is started if the service is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
	        if ((mAudioService != null) && (isPlaylistPlaying())) {
		        seekBar.setEnabled(true);
		        if (mAudioService.isPrepared()) {
				    seekBar.setMax(mAudioService.getDuration());
	        		
	            	// playTrackAt clears trackTitleView, so this refreshes the title once after
	            	// each new track.
	            	if (trackTitleView == null) {
			    		setTrackTitle(mAudioService.getTrackTitle());
	            	}
			        int position = mAudioService.getPosition();
			        if (position != -1) {
			        	seekBar.setProgress(position);
				        setCurrentTimeText(TimeFormat.format(position));
			        } else {
		            	seekBar.setProgress(0);
			        	setCurrentTimeText("0:00");
			        }
			        int duration = mAudioService.getDuration();
			        // A duration of -1 means unknown, and the total label shows 0:00.
			        if (duration != -1) {
			        	setTotalTimeText(TimeFormat.format(duration));
			        } else {
				        setTotalTimeText("0:00");
			        }
			        if (mAudioService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000L);
			        }
		        } else {
	            	seekBar.setProgress(0);
		        }
		        // Drags move the playback only while this playlist is in the service; without that
		        // the label still follows the thumb. Programmatic progress updates pass fromUser
		        // false and are ignored.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        	@Override
		        	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        		if (fromUser) {
		        			if (mAudioService != null) {
		    		        	if (isPlaylistPlaying()) {
				        			mAudioService.seekTo(progress);
		    		        	}
					        	setCurrentTimeText(TimeFormat.format(progress));
		        			}
		        		}
		        	}
		        	
		        	@Override
		        	public final void onStartTrackingTouch(SeekBar seekBar) {
		        	}
		        	
		        	@Override
		        	public final void onStopTrackingTouch(SeekBar seekBar) {
		        	}
		        });
		        // Runs only inside the bound-and-playing branch, so mAudioService is non-null
		        // here.
		        updatePlayPauseButtons(mAudioService.isPlaying());
	        } else {
	            seekBar.setEnabled(false);
	        }
		}
	}

    /**
     * Stores the text before touching the view so it survives when the view is absent; the view
     * reference is cached until onStop or playTrackAt clears it.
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

    private void setCurrentTimeText(String currentTime) {
 		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
 		}
 		if (currentTimeView != null) {
 			currentTimeView.setText(currentTime);
 		}
    }

    private void setTotalTimeText(String totalTime) {
 		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
 		}
 		if (totalTimeView != null) {
 			totalTimeView.setText(totalTime);
 		}
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional message straight
     * through.
     */
    private void showToast(String message) {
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

    /**
     * A color of -1 means no toolbar colour was given; the active colour then comes from the
     * primary text colour of the toolbar theme, when one exists. The inactive colour is derived
     * from the active one through the same theme. Buttons, time labels and title use the active
     * colour; the two indicators start inactive until their update methods recolour them.
     */
    private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeAttr));
			}
		} else {
			activeColor = color;
		}
		// Without a toolbar theme the inactive colour equals the active one, so shuffle and repeat
		// look the same on and off.
		inactiveColor = activeColor;

		int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeAttr), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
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
     * Always returns "audio_event": the type name lower-cased with a suffix.
     */
    private static String getAnalyticsEventName() {
    	return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE, and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (mPlaylist != null) {
        	mPlaylist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE) {
        		mPlaylist.shuffle();
        	}
        }
    	Playlist playingList = null;
        if (mAudioService != null) {
        	playingList = mAudioService.getPlaylist();
        }
        if (playingList != null) {
        	playingList.shuffleMode = mode;
        	// The service's list is reshuffled only when its order differs from mPlaylist after
        	// the shuffle above, so a list shared with the service is not shuffled twice.
        	if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((mPlaylist == null) || !playingList.hasSameOrder(mPlaylist))) {
        		playingList.shuffle();
        	}
        }
        updateShuffleIndicator(mode);
		    
    	// Same shared preferences file as getShuffleMode, getRepeatMode and setRepeatMode; the
    	// four must keep the file name and keys in sync.
    	SharedPreferences prefs = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		        editor.putString("PLAYLIST_MODE", mode.name());
		        // commit writes synchronously, so an immediately following getShuffleMode reads
		        // the new value.
		        editor.commit();
		    }
    	}
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }

	/**
	 * SHUFFLE only recolours the icon; SEQUENTIAL and any other mode also reset it to the plain
	 * shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
	        switch (mode) {
	            case SEQUENTIAL:
	            	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case SHUFFLE:
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;
	            default:
	            	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	        }
		}
    }

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted active, everything
	 * else inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
	        switch (mode) {
	            case ALL_TRACKS:
	            	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	                indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case ONE_TRACK:
	            	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case OFF:
	            	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;
	            default:
	            	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	        }
		}
    }

	/**
	 * Pushes the mode to the service and to mPlaylist, redraws the indicator, persists it under
	 * REPEAT_MODE, and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (mAudioService != null) {
        	mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
            
    	SharedPreferences prefs = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		        editor.putString("REPEAT_MODE", mode.name());
		        editor.commit();
		    }
    	}
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }

    /**
     * Preferences win; the stored name defaults to OFF when absent. The fallbacks through
     * mPlaylist, the service, and OFF are reached only when the preferences object is null; a
     * stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        	mode = Playlist.RepeatMode.valueOf(repeat);
        }
        if (mode == null) {
            if (mPlaylist != null) {
            	mode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
        		mode = mAudioService.getRepeatMode();
            } else {
            	mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.dj.dalinda.tiktok.original.mix.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        	mode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        if (mode == null) {
            if (mPlaylist != null) {
            	mode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
            	mode = mAudioService.getShuffleMode();
            } else {
            	mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }

    /**
     * Stores, in this activity's own preferences file, the first fully visible row, with -1 mapped
     * to 0, plus the play state and current index of mPlaylist. updateAdapter reads listIndex back
     * to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == -1) {
	            listIndex = 0;
	        }
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
		            editor.putInt("listIndex", listIndex);
		            if (mPlaylist != null) {
		                editor.putString("playerState", mPlaylist.playerState.name());
		                editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
		            }
		            editor.commit();
				}
		    }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same list;
     * most playback controls are gated on this.
     */
    private boolean isPlaylistPlaying() {
        return ((mAudioService != null) && (mPlaylist != null) && (mPlaylist.isSameList(mAudioService.getPlaylist())));
    }

    /**
     * Needs the cache service and a non-empty URI; the file path is the one the cache service maps
     * that URI to.
     */
    private boolean isCachedFilePresent(String uri) {
    	return (mCacheService != null) && (uri != null) && (uri.length() > 0)
    			&& new File(mCacheService.getFilePath(uri)).exists();
    }

    /**
     * The same listener serves both buttons, so every caller tells them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
    	
    	new android.support.v7.app.AlertDialog.Builder(this)
    	    .setMessage(message)
    	    .setPositiveButton(android.R.string.ok, listener)
    	    .setNegativeButton(android.R.string.cancel, listener)
    	    .setOnCancelListener(cancelListener)
    	    .create()
    	    .show();
    }

	/**
	 * If the options menu has not created the refresh item yet, the request is remembered and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

    /**
     * A null value is never new, and equality with lastBadHtml marks a URI already known to fail.
     */
    private boolean isNewErrorHtml(String html) {
        // Returns true if this differs from the last bad HTML.
        return (html != null) && (!html.equals(lastBadHtml));
    }

	/**
	 * Ends a fetch: the request state is cleared at once, then the main-thread handler dismisses
	 * the progress dialog, fills the dialog fields and shows the info dialog. With a non-empty
	 * result, the title gains the current song after a blank line, and the stream status block
	 * lists online state, listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		// The Handler was made on the main thread when the activity was constructed, so dialog
		// work runs there even when a fetch listener calls from elsewhere.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					// The empty result is compared by identity with DownloadResult.empty(), so
					// only that exact object means no data.
					if ((result != null) && (result != DownloadResult.empty())) {
						String newline = System.getProperty("line.separator");
					    if (result.getCurrentSong().length() > 0) {
    						trackInfoTitle = item.title + newline + newline + result.getCurrentSong();
	    				} else {
		    				trackInfoTitle = item.title;
			    		}
			    		trackInfoShoutcast = ((result.streamStatus != 0) ? getString(R.string.metadata_status_online) : 
                                getString(R.string.metadata_status_offline)) + newline
				    		+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline 
					    	+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline 
						    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline 
						    + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank here, so those sections stay hidden
					// in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
				    trackInfoScrollY = 0;
				    showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Makes index current in mPlaylist, then asks the service to play it. Nothing starts when the
	 * service is not connected yet or the adapter has no item at index. The service receives the
	 * whole playlist before the play request, and the index travels as an extra.
	 */
	private void playTrackAt(int index) { 
		if (mPlaylist != null) {
		    mPlaylist.setCurrentIndex(index);
	    }
	    AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
	        item = ((PlaylistAdapter) adapter).getItem(index);
       	}
       	if (item != null) {
            if (mAudioService != null) {
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.resumePosition = 0;
	        	mAudioService.setAutoPlay(false);
				Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Clearing the cached view makes the next updateSeekBar refresh the title from the
				// service.
				trackTitleView = null;
				
				// Binds when no connection exists; the connection callback then refreshes the UI.
				// When already bound, the seek bar is refreshed now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
	            } else {
					// Already connected
	            	updateSeekBar();
				}
			}
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the manager service. A bare
	 * playlist carrying the ID, current modes and class name is placed in the manager first; the
	 * manager then expands it, saves it to the JSON file, and broadcasts PLAYLIST_EXPANDED or an
	 * error, either of which stops the spinner.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.action.EXPAND", null, 
        		getApplicationContext(), Audio302221_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302221/playlist_782428_697570_302221";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio302221_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302221_track_files);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302221_track_titles);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302221_track_descriptions);
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302221_track_types);
		intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio302221_playlist.json");
        intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
	}

	/**
	 * The list is handed over through the manager's static setter before the SAVE request, which
	 * carries only the file name.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.action.SAVE", null, this, 
        		Audio302221_PlaylistManager.class);
		intent.putExtra("com.dj.dalinda.tiktok.original.mix.PlaylistManager.extra.FILENAME", "Audio302221_playlist.json");
		Audio302221_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * stored by savePlaybackState, defaulting to 0. A pending refresh starts track 0 when the
     * service is stopped, or paused on a different list, and is cleared either way.
     */
    private void updateAdapter() {
    	if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
            	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio302221));
            } else {
            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.setPlaylist(mPlaylist);
            	}
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
    		
	        if (refreshPending && (mPlaylist != null) && (mAudioService != null)) {
	            boolean playing = mPlaylist.isSameList(mAudioService.getPlaylist());
	            if (mAudioService.isStopped() || (mAudioService.isPaused() && !playing)) {
	            	playTrackAt(0);
	            }
		    	refreshPending = false;
	    	}
    	}
    }

	/**
	 * A background of -1 leaves the controls background unchanged; the foreground colour is always
	 * passed on to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int foregroundColor) {
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Builds the controls and list, restores dialog and status state after rotation, and decides
     * how the playlist appears. If the manager is busy, its broadcast will deliver the list. If
     * the list is expandable, the saved copy is loaded. Otherwise it is built at once from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302221_activity_title);
        
        // The controls stub is replaced by the music_controls layout; NO_ID keeps the inflated
        // view from taking the stub's ID.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.music_controls);
    		stub.setInflatedId(View.NO_ID);
    		View view = stub.inflate();
    		if (view == null) {
    			stub.setVisibility(View.GONE);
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
    	ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    	if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
    	}
    	imageButton = (ImageButton) findViewById(R.id.next);
    	if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
    	}
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (mTintColor == -1) {
			mTintColor = ColorNames.getDefault(this);
		}

    	// Set when a track-info fetch was in progress before rotation.
    	boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
    			needTrackInfo = true;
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
				// Restore the saved status text.
	    		setTrackTitle(statusText);
	    	}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        refreshPending = false;
        
    	// A load or expansion already running will broadcast its result, so no second request is
    	// made.
    	if (!Audio302221_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio302221_track_types,
            		R.array.Audio302221_track_files);
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			// Showing or pending track info passes a maximum age of 0; otherwise 86400000 ms,
    			// that is 24 hours, is allowed.
    			loadPlaylist(((showingTrackInfo || needTrackInfo) ? 0L : 86400000L));
    		} else {
    			// Non-expandable lists are built synchronously from the four resource arrays and
    			// shown immediately, with no broadcast round trip.
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302221/playlist_782428_697570_302221";
    			expander = expander.withResources(this, R.array.Audio302221_track_files,
    					R.array.Audio302221_track_titles,
    					R.array.Audio302221_track_descriptions,
    					R.array.Audio302221_track_types);
    			expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    			expander.shuffleMode = getShuffleMode();
    			expander.repeatMode = getRepeatMode();
    			expander.className = getClass().getName();
    			mPlaylist = expander.build();
    			updateAdapter();
    		}
    	} else {
    		// On a fresh start during a running job, expandability is computed here, since no
    		// saved state carries it.
    		if (savedInstanceState == null) {
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio302221_track_types,
            		R.array.Audio302221_track_files);
    		}
    		// An expansion already in progress gets its spinner back.
    		if (Audio302221_PlaylistManager.isExpanding(this)) {
    			startRefreshAnimation();
    		}
    	}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
 
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	initialRotation = display.getRotation();
        }
        
        // -1 means theme-derived colours until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
	}


	/**
	 * The managed-dialog mechanism calls this once per ID until the dialog is removed; contents
	 * are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        	case TRACK_INFO_DIALOG_ID:
        	    // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
        	    // its scroll position.
        	    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	    dialog = new android.support.v7.app.AlertDialog.Builder(this)
        	                .setTitle(R.string.audio_context_menu_track_info)
        	    	        .setView(trackInfoView)
        					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        					@Override
	        					public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
  								}
  							})
        					.create();
        	    break;

        	case GETTING_TRACK_INFO_DIALOG_ID:
        		// Indeterminate progress dialog; cancelling it aborts the running fetch and
        		// removes the dialog so the next showDialog builds a fresh one.
        		ProgressDialog progress = new ProgressDialog(this);
        		dialog = progress;
        		progress.setMessage(getString(R.string.getting_track_info));
        		progress.setIndeterminate(true);
        		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
					        trackInfoTask.cancel(true);
					        trackInfoTask = null;
				            gettingTrackInfo = null;
			                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					    }
					}
				});
				break;
				
        	default:
        		dialog = super.onCreateDialog(id);
		}
        return dialog;
    }

	/**
	 * Runs before every showing. For track info, each section is shown only when its text is
	 * non-empty, with heading and divider hidden together. For the progress dialog, this is where
	 * the fetch starts, so each showDialog starts exactly one request.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
        	case TRACK_INFO_DIALOG_ID:
        		// After the dialog is dismissed, the flag is false and the view is left as it was.
        		if (showingTrackInfo) { 
        		    if (trackInfoView != null) {
        				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        				if (titleText != null) {
        				    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
        					    titleText.setText(trackInfoTitle);
        				    } else {
        				    	titleText.setText(getString(R.string.track_has_no_title));
        					}
        				}
        				View heading = trackInfoView.findViewById(R.id.artist_heading);
        				View line = trackInfoView.findViewById(R.id.artist_line);
        				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        					if (heading != null) {
        						heading.setVisibility(View.VISIBLE);
        					}
        					if (line != null) {
        						line.setVisibility(View.VISIBLE);
        					}
        				    if (artistText != null) {
            					artistText.setText(trackInfoArtist);
        						artistText.setVisibility(View.VISIBLE);
        					}
        				} else {
        					if (heading != null) {
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null) {
        						line.setVisibility(View.GONE);
        					} 
        					if (artistText != null) {
	        					artistText.setVisibility(View.GONE);
        					}
        				}
        				heading = trackInfoView.findViewById(R.id.album_heading);
        				line = trackInfoView.findViewById(R.id.album_line);
        				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        					if (heading != null) {
        						heading.setVisibility(View.VISIBLE);
        					}
        					if (line != null) {
        						line.setVisibility(View.VISIBLE);
        					}
        				    if (albumText != null) {
     	     					albumText.setText(trackInfoAlbum);
     						    albumText.setVisibility(View.VISIBLE);
        					}
        				} else {
        					if (heading != null) {
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null) {
        						line.setVisibility(View.GONE);
        					} 
        					if (albumText != null) {
	     						albumText.setVisibility(View.GONE);
        					}
        				}
        				heading = trackInfoView.findViewById(R.id.year_heading);
        				line = trackInfoView.findViewById(R.id.year_line);
        				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        					if (heading != null) {
        						heading.setVisibility(View.VISIBLE);
        					}
        					if (line != null) {
        						line.setVisibility(View.VISIBLE);
        					}
        				    if (yearText != null) {
         						yearText.setText(trackInfoYear);
     						    yearText.setVisibility(View.VISIBLE);
        					}
        				} else {
        					if (heading != null) {
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null) {
        						line.setVisibility(View.GONE);
        					} 
        					if (yearText != null) {
	    						yearText.setVisibility(View.GONE);
        					}
        				}
        				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        				line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        					if (heading != null) {
        						heading.setVisibility(View.VISIBLE);
        					}
        					if (line != null) {
        						line.setVisibility(View.VISIBLE);
        					}
        				    if (shoutcastText != null) {
        						shoutcastText.setText(trackInfoShoutcast);
    						    shoutcastText.setVisibility(View.VISIBLE);
        					}
        				} else {
        					if (heading != null) {
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null) {
        						line.setVisibility(View.GONE);
        					} 
        					if (shoutcastText != null) {
        						shoutcastText.setVisibility(View.GONE);
        					}
        				}
        				heading = trackInfoView.findViewById(R.id.description_heading);
        				line = trackInfoView.findViewById(R.id.description_line);
        				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        					if (heading != null) {
        						heading.setVisibility(View.VISIBLE);
        					}        					
        					if (line != null) {
        						line.setVisibility(View.VISIBLE);
        					}
        				    if (descriptionText != null) {
        	  					descriptionText.setText(trackInfoDescription);
    						    descriptionText.setVisibility(View.VISIBLE);
        	        			// Posted so the scroll applies after layout; this restores the
        	        			// offset saved across rotation.
        	        			final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        	        			if (sv != null) {
        	        	            sv.post(new Runnable() {
        	        	                @Override
        	        	                public void run() {
        	        	                	sv.scrollTo(0, trackInfoScrollY);
        	        	                }
        	        	            });
        	        			}
        					}
        				} else {
        					if (heading != null) {
        						heading.setVisibility(View.GONE);
        					}
        					if (line != null) {
        						line.setVisibility(View.GONE);
        					}
        					if (descriptionText != null) {
        						descriptionText.setVisibility(View.GONE);
        					}
        				}
        		    }
        		}
        		break;
				
        	case GETTING_TRACK_INFO_DIALOG_ID:
        		// Live streams fetch an HTML status page unless the URI is the known bad one, in
        		// which case the dialog opens with an empty result. Other tracks read metadata
        		// from a bundled asset or from the remote URI. A missing item posts the failure
        		// runnable.
        		AudioItem trackItem = gettingTrackInfo;
        		if (trackItem != null) {
	        		if (trackItem.trackType.isLiveStream()) {
				    	if (isNewErrorHtml(trackItem.uri)) {
				    		gettingTrackInfo = trackItem;
				    		Audio302221TrackInfoDownloadListener listener = new Audio302221TrackInfoDownloadListener(this, trackItem);
				    		HtmlLoadTask htmlTask = new HtmlLoadTask(listener);
				    		trackInfoTask = htmlTask;
				    		htmlTask.execute(new String[]{trackItem.uri});
		    			} else {	    				
		                    showTrackInfo(trackItem, DownloadResult.empty());
		    			}
			        } else {
			        	gettingTrackInfo = trackItem;
			        	Audio302221TrackInfoLoadedListener listener = new Audio302221TrackInfoLoadedListener(this, trackItem);
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
						    trackInfoTask = assetTask;
	            			try {
	            				String fileToGet = trackItem.uri;
	            				String playlistDir = (mPlaylist != null) ? mPlaylist.folder : null;
	            				// Assets inside a playlist folder are opened by their relative
	            				// path, for example folder "a" with file "b.mp3" becomes
	            				// "a/b.mp3".
	            				if ((playlistDir != null) && (!"".equals(playlistDir))) {					
		            				fileToGet = playlistDir + "/" + fileToGet;					
	            				}
	            				assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileToGet)});
	            			} catch (IOException e) {
	            				e.printStackTrace();
	            			    trackInfoTask = null;
	            			    gettingTrackInfo = null;
							    if (handler != null) {
					            	handler.post(new Audio302221TrackInfoShowRunnable(this, trackItem));
			                    }
	            			}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						    trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{trackItem.uri});
						}
			        }
			    } else {
			        if (handler != null) {
    		            handler.post(new Audio302221TrackInfoFailedRunnable(this));
		            }
			    }
			    break;
        	default:
        		break;
        }
    }

    /**
     * Items that return false still fall through to the base class; share, refresh, stop and the
     * current-track toast are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.share:
                String toastMessage = "";
            	// Share text prefers the prepared track from the service, then describeTrack of
            	// the playlist's current item, then a fallback naming the tint colour.
            	if ((mAudioService != null) && (mAudioService.isPrepared())) {
            		String title = mAudioService.getTrackTitle();
		            if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
		                toastMessage = getString(R.string.listening_to, title);
		            }
            		AudioItem currentItem = mAudioService.getCurrentItem();
            		if ((currentItem != null) && (currentItem.hasWebLink())) {
		            	if (toastMessage.length() > 0) {
		                	toastMessage += " ";
		            	}
		            	toastMessage += currentItem.uri;
		            }
	        	} else {
		        	if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1)) {
		        		toastMessage = describeTrack(mPlaylist.getCurrentItem());
		            }
	        	}
	        	if (toastMessage.length() == 0) {
		        	toastMessage = getString(R.string.listening_to, ColorNames.getName(this, mTintColor));
	            }
	            Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toastMessage);
                startActivity(intent); 
                
                result = true;
                break;
                
            // The scroll position is saved before expanding so updateAdapter can restore it after
            // the new list arrives.
            case R.id.refresh:
            	savePlaybackState();
            	expandPlaylist();
            	getAnalyticsEventName();
            	getActivityTitleForAnalytics();
            	
            	result = true;
            	break;

            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returning false lets the base class also handle the selection.
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the base class gets the event.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                result = true;
                break;
                
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

	/**
	 * The item ID is the row position and the group ID the action, as set up in
	 * onCreateItemContextMenu. Groups 1 to 3 start the sound-setting chain, going first to the
	 * settings grant when it is missing. Group 4 shares, 6 fetches track info, 11 to 13 manage
	 * downloads, 14 to 17 control playback, 18 restarts from zero, and 19 deletes the cached
	 * audio.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        final int listIndex = item.getItemId();
        if (listIndex != -1) {
        	switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
    				if (canWriteSettings()) {
    					handleStoragePermission(REQUEST_RINGTONE_PERMISSION, listIndex);
    				} else {
    					handleWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, listIndex);
    			    }
    			}
			    break;
    			
            case 2:
                if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_NOTIFICATION_PERMISSION, listIndex);
					} else {
						handleWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, listIndex);
				    }
                }
			    break;
			    
            case 3:
                if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_ALARM_PERMISSION, listIndex);
					} else {
						handleWriteSettingsPermission(REQUEST_ALARM_PERMISSION, listIndex);
				    }
				}
			    break;

            // describeTrack wraps its text in listening_to, so the fallback is used only for an
            // empty string.
            case 4:
                if (shareMenuEnabled) {
                	Intent intent;
                	if (mPlaylist != null) {
                		AudioItem selectedItem = mPlaylist.getItem(listIndex);
                		if (selectedItem != null) {
                			String description = describeTrack(selectedItem);
                			String text = (description.length() == 0)
                					? getString(R.string.listening_to, ColorNames.getName(this, mTintColor)) : description;
                			intent = new Intent(Intent.ACTION_SEND);
                			intent.setType("text/plain");
                			intent.putExtra(Intent.EXTRA_TEXT, text);
                		} else {
                			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                			intent = null;
                		}
                	} else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                		intent = null;
                	}
                	if (intent != null) {
                		startActivity(intent);
                	}
                }
                break;

            // Setting gettingTrackInfo before showDialog matters: onPrepareDialog reads it to
            // choose and start the fetch.
            case 6:
                if (mPlaylist != null) {
                	AudioItem selectedItem = mPlaylist.getItem(listIndex);
                	if (selectedItem != null) {
                		selectedItem.trackType.isLiveStream();
                		gettingTrackInfo = selectedItem;
                		showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                	}
                }
                break;

            // With a bound cache service the download is started directly; otherwise a DOWNLOAD
            // intent carries the URI. Here the download plays on completion; group 12 is identical
            // but does not.
            case 11:
				if (mPlaylist != null) {
					final AudioItem selectedItem = mPlaylist.getItem(listIndex);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable()) {
							if (!selectedItem.trackType.isLiveStream()) {
								if (mCacheService != null) {
									mCacheService.download(selectedItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", selectedItem.uri);
								    intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", true);
									startService(intent);
								}
					    		getAnalyticsEventName();
					    		getActivityTitleForAnalytics();
		            	    }
						}
					}
				}
				break;
					
            case 12:
				if (mPlaylist != null) {
					final AudioItem selectedItem = mPlaylist.getItem(listIndex);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable()) {
							if (!selectedItem.trackType.isLiveStream()) {
								if (mCacheService != null) {
									mCacheService.download(selectedItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", selectedItem.uri);
								    intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", false);
									startService(intent);
								}
		            	    }
				    	}
					}
				}
				break;
					
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
				if ((mPlaylist != null) && (mCacheService != null)) {
					final AudioItem selectedItem = mPlaylist.getItem(listIndex);
					if (selectedItem != null) {
						mCacheService.cancelDownload(selectedItem.uri);
					}
		    	}
				break;
					
            case 14:
            case 15:
    			playTrackAt(listIndex);
    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
			    break;
					
            // Pause and stop act only on the row that is current in the service's own copy of this
            // playlist.
            case 16:
    			if ((mAudioService != null) && (mPlaylist != null) && (mPlaylist.isSameList(mAudioService.getPlaylist()))) {
    				if (mPlaylist.isCurrentIndex(listIndex)) {
                        mAudioService.resumePosition = 0;
	    			    mAudioService.setAutoPlay(false);
	    			    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                    }
                }
				break;

			case 17:
	        	if ((mAudioService != null) && (mPlaylist != null) && (mPlaylist.isSameList(mAudioService.getPlaylist()))) {
	    			if (mPlaylist.isCurrentIndex(listIndex)) {
                        mAudioService.resumePosition = 0;
	        			mAudioService.setAutoPlay(false);
	        			startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
	            	}
	        	}
				break;

			// For the playing row, the service seeks to 0 and the cached progress is reset; any
			// other row resets only cached progress. Rows are redrawn only when something changed.
			case 18:
	        	if ((mAudioService != null) && (mPlaylist != null)) {
					boolean update = false;
				
	        		if ((mPlaylist.isSameList(mAudioService.getPlaylist())) && (mPlaylist.isCurrentIndex(listIndex))) {
				        update = true;
				        mAudioService.resumePosition = 0;
	        		    mAudioService.setAutoPlay(false);
	                    mAudioService.seekTo(0);
	                    if (mCacheService != null) {
	    		       		mCacheService.setProgress(mPlaylist.getTrackUri(listIndex), 0);
	    		    	}
                    } else {
					    if (mCacheService != null) {
						    update = true;
		       		        mCacheService.setProgress(mPlaylist.getTrackUri(listIndex), 0);
		       	    	}
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

            case 19:
				if (mPlaylist != null) {
					final AudioItem selectedItem = mPlaylist.getItem(listIndex);
					if (selectedItem != null) {
						if (mCacheService != null) {
                            mCacheService.deleteAudio(selectedItem.uri);
                        } else {
							Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
		            }
		    	}
				break;

            default:
            	// Unknown groups return the base result directly.
            	return super.onContextItemSelected(item);
        	}
        } else {
        	result = super.onContextItemSelected(item);
        }
        
        return result;
	}


    /**
     * Play sends the whole playlist and its current index to the service. Prev and next go through
     * the service when it plays this list; otherwise they only move the playlist cursor and
     * redraw. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
     * a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
        	switch (v.getId()) {
                case R.id.play:
                	if (mAudioService != null) {
    					mAudioService.setPlaylist(mPlaylist);
			    		mAudioService.resumePosition = 0;
				        Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				        // Index 0 is used only without a playlist; a playlist's own current index
				        // is sent unchanged.
				        int trackIndex = 0;
				        if (mPlaylist != null) {
				        	trackIndex = mPlaylist.getCurrentIndex();
					    }
					    intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
					    startService(intent);
					    getAnalyticsEventName();
					    getActivityTitleForAnalytics();
                	}
                    break;
                case R.id.pause:
                    if (mAudioService != null) {
                        startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
					}
                    break;
                case R.id.stop:
                    if (mAudioService != null) {
                        startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
					}
				    break;
                case R.id.prev:
                	if (isPlaylistPlaying()) {
                        startService(new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass()));
				    } else {
		            	if (mPlaylist != null) {
		                    mPlaylist.previous();
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null) {
		                        adapter.notifyDataSetChanged();
		                    }
		        		} else {
		        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	    }
				    }
	 				break;
	             	   
                case R.id.next:
	            	if (isPlaylistPlaying()) {
	                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
		    	    } else {
		            	if (mPlaylist != null) {
		                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null) {
		                        adapter.notifyDataSetChanged();
		                    }
		        		} else {
		        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	    }
		    	    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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
                        default:
                            break;
                    }
                    break;
            }
        }
    }


    /**
     * Binds to the playback service once, registers the three receivers, and refreshes the seek
     * bar. The receivers require AudioService.RECEIVER_PERMISSION from the sender. Everything here
     * is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
    	playerType = PodcastPreferences.getPlayerType(this);
        
        // serviceBindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
    	        Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.audio.action.START", null, 
    				    this, AudioService.class);
		        intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.PLAYER_TYPE", 0);
    	        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, intentFilter, AudioService.RECEIVER_PERMISSION, null);
            }
		}

        if (mRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                registerReceiver(mRingtoneReceiver, intentFilter, AudioService.RECEIVER_PERMISSION, null);
            }
		}
	
	    if (mPlaylistReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intentFilter.addAction("com.dj.dalinda.tiktok.original.mix.Audio302221.PlaylistManager.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    mPlaylistReceiver = new PlaylistManagerReceiver();
		    if (mPlaylistReceiver != null) {
		        registerReceiver(mPlaylistReceiver, intentFilter, AudioService.RECEIVER_PERMISSION, null);
			}
	    }
	    updateSeekBar();
    }


    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }


    /**
     * The scroll offset is captured only while the info dialog is visible; otherwise the value
     * from onCreate is dropped. The keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	if (gettingTrackInfo != null) {
    		outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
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
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }


	/**
	 * The granted branch uses pendingTrackIndex saved by handleStoragePermission. A denial does
	 * nothing, and the pending request is cleared in every case, including for codes passed on to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    
	    pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
	}



    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the check mark on the current shuffle mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
            	Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem menuItem = shuffleSubmenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? 
                		R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        
        // Set the check mark on the current repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubmenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
	    
    	return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Share is kept as an always-visible action only when enabled; refresh is kept only for
     * expandable playlists, and a spinner requested earlier starts now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
        	MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
        } else {
        	menu.removeItem(R.id.share);
        }
        
		if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		startRefreshAnimation();
        	}
        } else {
        	refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument variant produces the return value.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }
    

    /**
     * Cancels a running track-info fetch and the blink timer so neither touches the closed screen.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
	    }
	    gettingTrackInfo = null;
    	mAudioService = null;
    	blinkTimer.stop();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Undoes onStart: unbinds, unregisters the receivers, and drops the cached seek bar and title
     * views so they are looked up again next time. Expandable playlists are saved first unless the
     * manager is already saving or expanding.
     */
    @Override
    protected void onStop() {
    	super.onStop();
		if (playlistExpandable && !Audio302221_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

    	if (cacheTask != null) {
    	    cacheTask.cancel(true);
    	    cacheTask = null;
    	}

		// Unbinding only when a bind was made or requested avoids unbinding a connection that was
		// never bound.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
		    serviceBound = false;
		    serviceBindRequested = false;
		}

        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        
        if (mRingtoneReceiver != null) {
            unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        
        if (mPlaylistReceiver != null) {
            unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
    }


    /**
     * Only marks that a configuration change is keeping state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingConfiguration = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Coming back to an expandable playlist refreshes the ad and repeats the manager's last
     * completed step: an expanded list is expanded again, and a saved one is reloaded with a
     * 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio302221_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
			    expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
		}
    }


    /**
     * Saves the list scroll position and playback state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list view position.
        savePlaybackState();
        
        retainingConfiguration = false;
    }
	
	@Override
	protected void onUserLeaveHint() {
		
	}

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Returns from the write-settings page. If the grant now exists and a request is pending, the
     * flow continues with the storage check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == WRITE_SETTINGS_REQUEST) {
        	if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
					handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
		        pendingPermissionRequest = -1;
		        pendingTrackIndex = -1;
			}
         }
    	super.onActivityResult(requestCode, resultCode, data);
    }

    // Brings the cache entries of the playlist in line with the stored files and the playback state.
    final class CacheCleanupTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground and onPostExecute dereference it.
         */
        Audio302221 activity;

        /**
         * Walks mPlaylist, stopping early when cancelled, and corrects cache entries. A downloaded
         * flag is cleared when storage is unavailable or the file is gone. Queued entries resume
         * downloading when allowed and the item is downloadable and not live. Stale playing or
         * streaming states become stopped. The current track gets streaming, playing or paused to
         * match the service. The result tells onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.mPlaylist != null && activity.mCacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean downloadAllowed = CachePrefs.shouldResumeDownloads();
                if (activity.mAudioService != null) {
                    boolean playlistPlaying = activity.mPlaylist.isSameList(activity.mAudioService.getPlaylist());
                    // When this playlist is not in the service, the empty item matches no row, so
                    // no row counts as current.
                    AudioItem currentItem = playlistPlaying ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.mCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(uri);
                                // A downloaded entry is kept only if storage is available and its
                                // file exists.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                    activity.mCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.mCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    // Only rows other than the track playing from this list are
                                    // reset, leaving the real one alone.
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Current-track states are written after the cleanup above, so they
                            // override any STOPPED just set.
                            if (playlistPlaying && isCurrent) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the downloaded flags are corrected.
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.mCacheService.containsItem(uri) && activity.mCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                activity.mCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.mPlaylist != null) {
                    AudioCacheService service = activity.mCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	
}
