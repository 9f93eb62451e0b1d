/*
 * Plays one playlist track at a time with a single MediaPlayer that is released and rebuilt for
 * each track, and reports every change by broadcast. Started intents drive it through
 * onStartCommand, while bound clients call it directly to set the playlist, auto-play and repeat
 * mode. A track is Preparing from playCurrent, becomes Playing in onPrepared, and at completion
 * the playlist's next decides whether another track starts or the service stops. Failures during
 * setup or from the player all end in fail, which stops, releases and sends an error broadcast.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled assets, remote files and live streams.
 * The screens bind to it with START, hand it their playlist and drive it with started intents; it
 * reports its state, position, now-playing text, track changes and errors by broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the starting state and the state after stop or any failure; Preparing lasts from
     * playCurrent until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.dj.dalinda.tiktok.original.mix";
    /**
     * ACTION_START is the only action here that onStartCommand does not handle, so a started
     * intent carrying it does nothing.
     */
    static final String ACTION_START = PREFIX + ".audio.action.START";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_PREV = PREFIX + ".audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + ".audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + ".audio.action.PLAY_IF_PAUSED";
    static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    static final String EXTRA_AUDIO_ITEM = PREFIX + ".extra.AUDIO_ITEM";
    static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + ".extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
    /** The app's own signature permission: receivers registered with it hear no other app's broadcasts. */
    static final String RECEIVER_PERMISSION = PREFIX + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /** Where the next prepared item starts, in milliseconds; used once. */
    public int resumePosition;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; every call that needs a prepared
     * MediaPlayer checks it first.
     */
    private boolean prepared;
    /**
     * Read only by setPlaylist.
     */
    private boolean autoPlay;
    /**
     * Kept from the last PLAY intent, 0 when that intent had none, and sent with every state
     * broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and changes nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // When previous returns false, nothing is restarted and the current track goes on as
            // it was.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL tells the playlist that the move was asked for, unlike the TRACK_ENDED move
            // in onCompletion.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only when the paused track is the one the intent names; any other track or
            // state is left alone.
            if (state == PlaybackState.Paused && AudioItem.areSameTrack(currentItem, item)) {
                resume();
            }
        }
        // Not sticky, so if the process is killed the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the playlist; playback goes on. With auto-play set, a playlist handed over as playing
     * starts its current track unless that track is already the service's.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.playerState == PlaybackState.Playing
                && !AudioItem.areSameTrack(playlist.getCurrentItem(), currentItem)) {
            playCurrent();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current item comes over the network. */
    public boolean isStreaming() {
        // Also true while Preparing, because only the Stopped state is excluded.
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
    }

    /** Whether an item is prepared, i.e. playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The position in milliseconds, -1 when nothing is prepared. */
    public int getPosition() {
        // prepared is false whenever player is null, so this never calls into a released player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        return (prepared && !currentItem.trackType.isLiveStream()) ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Seeks on live streams or unprepared items are ignored and broadcast nothing; otherwise
        // the requested position is broadcast at once, not the one the player settles on.
        if (prepared && !currentItem.trackType.isLiveStream()) {
            player.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    /** The now-playing text: the current track's title, or its uri when it has none. */
    public String getTrackTitle() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays a row of the playlist (-1 or out of range: the first); a paused row resumes. */
    private void play(int index) {
        // A missing or empty playlist changes nothing except for sending an error broadcast.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // For example, index 7 in a 5-row playlist, or -1, plays row 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resuming keeps the paused position. A different row, or the same row while Playing or
        // Stopped, restarts from the beginning through playCurrent.
        if (state == PlaybackState.Paused && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Prepares the playlist's current item; it starts once prepared. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // The old player goes first, so at most one MediaPlayer exists and prepared stays false
        // until the new one reports.
        releasePlayer();
        // A null current item stops the service, and currentItem still holds the previous track.
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // A track with title "" and uri "song.mp3" shows "song.mp3".
        nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        state = PlaybackState.Preparing;
        // The track, text and Preparing broadcasts go out before the player is built, so receivers
        // learn of the new track even if setup fails.
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        broadcastState();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist folder: folder "mix" with uri "a.mp3"
                // opens "mix/a.mp3", and an empty folder opens "a.mp3" as it is.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail("Cannot play " + nowPlayingText + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A resumePosition of 30000 seeks 30 seconds in and broadcasts that position, while live
        // streams skip the seek. It is cleared either way, so only one track uses it.
        if (resumePosition > 0 && !currentItem.trackType.isLiveStream()) {
            mp.seekTo(resumePosition);
            broadcastPosition(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        state = PlaybackState.Playing;
        broadcastState();
    }

    /** At a track's end the playlist moves on by its repeat mode; past the last track it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next with TRACK_ENDED lets the repeat mode choose the row; false means there is none
        // left, and the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Cannot play " + nowPlayingText + " (error " + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Playing is reached only through onPrepared or resume, and stop and playCurrent both
            // leave it, so the player is not null here.
            player.pause();
            state = PlaybackState.Paused;
            broadcastState();
        }
    }

    private void resume() {
        // Both callers check for Paused first, and Paused is reached only from Playing, so the
        // player is prepared.
        player.start();
        state = PlaybackState.Playing;
        broadcastState();
    }

    /** Stops and releases the player; the playlist and its current item stay. */
    private void stop() {
        releasePlayer();
        state = PlaybackState.Stopped;
        broadcastState();
        // stopSelf ends the started service; clients that are still bound keep it alive until they
        // unbind.
        stopSelf();
    }

    private void fail(String message) {
        // Stops first, so the Stopped state is broadcast before the error message.
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        // Cleared before release, so getPosition, getDuration and seekTo stop using the player at
        // once.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static Intent broadcast(String action) {
        // Receivers' intent filters must list CATEGORY_DEFAULT to match these broadcasts.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcastState() {
        Intent intent = broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
            .putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Before the first track there is no item, so the extra is left out.
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        sendBroadcast(intent);
    }

    private void broadcastPosition(int millis) {
        sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    }

    private void broadcastError(String message) {
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
