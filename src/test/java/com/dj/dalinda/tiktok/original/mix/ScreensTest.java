/*
 * Runs each of the six screens, launched from its manifest launcher entry by the parameterized
 * runner with a fresh Device per test. The tests check the rows against the screen's resource
 * arrays, the transport controls against the shared AudioService, the options and context menus,
 * dialogs brought back after recreation, the permission steps for default sounds, and that intents
 * about another screen's track leave this screen unchanged. After each user action click,
 * contextItem or an explicit device.run lets the looper and services finish; pick alone leaves the
 * work queued, which the recreation test needs.
 */
package com.dj.dalinda.tiktok.original.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Every screen's work, started from its launcher entry with the device's part played by Device. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * name = {0} labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio299622"}, {"Audio299625"}, {"Audio299626"}, {"Audio299630"}, {"Audio299632"}, {"Audio302221"}
        });
    }

    private final String screen;
    /**
     * Field initializers run in order, so the Device installs its media info, descriptor and
     * AsyncTask hooks before AudioService is created and bound through it.
     */
    private final Device device = new Device();
    private final AudioService service = device.service(AudioService.class);
    /**
     * Set by start; the recreation test keeps using it after recreate and rereads the activity
     * from it.
     */
    private ActivityController<? extends Activity> controller;
    private AppCompatActivity activity;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    private void start() throws Exception {
        // launch already runs the device once, so the screen's startup work has settled when start
        // returns.
        controller = device.launch(screen);
        activity = (AppCompatActivity) controller.get();
    }

    /**
     * Resolves arrays named after the screen, such as Audio299630_track_titles.
     */
    private String[] array(String name) {
        return device.app.getResources().getStringArray(
            device.app.getResources().getIdentifier(screen + "_track_" + name, "array", device.app.getPackageName()));
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row with no bound holder, which would
        // throw here, so every row checked must be laid out.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String nowPlaying() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.run();
    }

    /** Picks the row's context menu entry of the group, as a long press and a tap do, without waiting for its work. */
    private boolean pick(int group, int position) {
        // The row fills the menu as a long press would; the first item of the requested group is
        // then passed straight to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return true;
            }
        }
        // false lets callers assert that the group is offered for this row.
        return false;
    }

    private boolean contextItem(int group, int position) {
        boolean found = pick(group, position);
        // Unlike pick, waits for the selection's work to finish.
        device.run();
        return found;
    }

    @Test
    public void opensFromTheLauncherWithOneRowPerTrack() throws Exception {
        start();
        // The expected title comes from a screen-named string resource, such as
        // Audio299622_activity_title.
        assertEquals(activity.getString(device.app.getResources().getIdentifier(
            screen + "_activity_title", "string", device.app.getPackageName())), activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.play));
        assertNotNull(activity.findViewById(R.id.seekbar));
        String[] titles = array("titles");
        String[] descriptions = array("descriptions");
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.description)).getText().toString());
        }
        // The launch must have logged, under the Analytics tag, a page view carrying
        // activity_type=Audio.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Analytics").stream()
            .anyMatch(log -> log.msg.contains("page_view") && log.msg.contains("activity_type=Audio")));
        // The base activity shows Up only when a parent screen exists; activity_000_classes is empty.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void playsPausesResumesStopsStepsAndSeeks() throws Exception {
        start();
        String[] titles = array("titles");
        // Tapping a row plays its track; the run lets the service prepare it, which the Device's
        // media info allows by giving every source 3000 ms.
        row(0).performClick();
        device.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(nowPlaying().contains(titles[0]));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[0], service.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek bar's maximum is the length the Device gives every media source.
        assertEquals(Device.TRACK_MILLIS, seekBar.getMax());
        // fromUser true, as a drag sets it, moves playback to 1500 ms, half of the 3000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        device.run();
        assertEquals(1500, service.getPosition());

        click(R.id.next);
        assertTrue(nowPlaying().contains(titles[1]));
        click(R.id.prev);
        assertTrue(nowPlaying().contains(titles[0]));

        // clickMenuItem fires the options menu item as if the user had picked it.
        shadowOf(activity).clickMenuItem(R.id.stop);
        device.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The now-playing text is blanked on STOP
        assertFalse(nowPlaying().contains(titles[0]));
    }

    @Test
    public void aTrackThatCannotPlayShowsWhyOnTheTitleLine() throws Exception {
        start();
        AssetFileDescriptor fd = device.app.getAssets().openFd(screen + "/" + array("files")[1]);
        // The exception is keyed by this asset's data source; Device's descriptor transform turns
        // the key into the asset's start offset, so it matches whichever descriptor the player
        // opens.
        ShadowMediaPlayer.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
            fd.getLength()), new IOException("unreadable"));
        row(1).performClick();
        device.run();
        // A track that fails to open leaves the service Stopped, and the title line starts with
        // Cannot play followed by the track title.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(nowPlaying(), nowPlaying().startsWith("Cannot play " + array("titles")[1]));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndSurviveARestart() throws Exception {
        start();
        row(0).performClick();
        device.run();
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The shuffle indicator's color filter before the tap, compared afterwards to show the
        // tint changed.
        Object offTint = ((android.widget.ImageView) shuffle).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, ((android.widget.ImageView) shuffle).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // From off, one repeat tap selects ONE_TRACK; the menu item then sets ALL_TRACKS directly.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        device.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The screen is destroyed and launched again with the same Device and service; the next
        // taps must carry on from the kept modes, shuffle going from on to off and repeat from
        // ALL_TRACKS to off.
        controller.pause().stop().destroy();
        start();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        start();
        // Before any row has played there is no current track, so the item answers with a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        device.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share item starts an ACTION_SEND activity, which the shadow records instead of
        // launching.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, array("titles")[0]), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        device.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void contextMenuShowsTrackInfoAndSharesTheTrack() throws Exception {
        start();
        AssetFileDescriptor fd = device.app.getAssets().openFd(screen + "/" + array("files")[0]);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Metadata is keyed by row 0's asset data source, so the info dialog can show this artist,
        // album and year.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mix");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // contextItem runs the device after selecting, so the info dialog is already showing when
        // the latest dialog is read.
        assertTrue(contextItem(6, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(array("titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Some Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Mix", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(array("descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The shoutcast line stays hidden for a track read from the app's assets.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        assertTrue(contextItem(4, 1));
        // The selection on row 1 shares that row's track, not the one that played.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, array("titles")[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoComesBackAfterARotationWhileThePlaylistLoads() throws Exception {
        start();
        // The info is still loading behind its progress dialog when the screen turns
        assertTrue(pick(6, 0));
        // pick did not run the device, and the status preference is forced to LOADING so the
        // recreated screen finds a load still in progress.
        device.app.getSharedPreferences("com.dj.dalinda.tiktok.original.mix." + screen + ".PlaylistManager", 0)
            .edit().putString("STATUS", "LOADING").commit();
        // recreate makes a new activity instance, so the field must be reread from the controller.
        controller.recreate();
        activity = (AppCompatActivity) controller.get();
        // Robolectric keeps no managed dialogs over a recreate; the platform makes and prepares them again
        activity.showDialog(3);
        // The run lets the pending work finish so the recreated dialog shows row 0's title.
        device.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(array("titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid, denied or allowed, for the permission
     * steps.
     */
    private void writeSettings(int mode) {
        ((android.app.AppOpsManager) device.app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
            android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), device.app.getPackageName(), mode);
    }

    @Test
    public void contextMenuSetsTheDefaultSoundsAfterThePermissionSteps() throws Exception {
        start();
        // Storage must be mounted for the first sounds to be set; unmounting it later makes the
        // last one fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(android.app.AppOpsManager.MODE_ERRORED);
        assertTrue(contextItem(1, 0));
        // The write-settings step: the rationale dialog, then the system settings screen
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        device.run();
        // The rationale's positive button leads to the system settings screen, started for a
        // result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result returns, as if the user had switched it on in
        // settings.
        writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission step
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        device.run();
        // Only after both steps does a default ringtone exist.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions granted, the other two sound types are set from row 1 with no
        // further steps.
        assertTrue(contextItem(2, 1));
        assertTrue(contextItem(3, 1));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted the sound is not set, and the toast names the alarm sound.
        assertTrue(contextItem(3, 0));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void broadcastsForAnotherScreensPlaylistChangeNothing() throws Exception {
        // Picks another screen: Audio302221 for Audio299622 and Audio299622 for every other, so
        // the two never coincide.
        ActivityController<? extends Activity> other =
            device.launch(screen.equals("Audio299622") ? "Audio302221" : "Audio299622");
        ((RecyclerView) other.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        device.run();
        // Paused and stopped but not destroyed, the other screen stays alive while this one
        // starts.
        other.pause().stop();
        start();
        // This screen's title line and pause button are recorded before the service is paused and
        // resumed on the other screen's track.
        String shown = nowPlaying();
        int pauseVisibility = activity.findViewById(R.id.pause).getVisibility();
        device.app.startService(new Intent(service.getPauseAction(), null, device.app, AudioService.class));
        device.run();
        device.app.startService(new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, device.app, AudioService.class)
            .putExtra(AudioService.EXTRA_AUDIO_ITEM, service.getCurrentItem()));
        device.run();
        // The service resumed the other track, yet this screen's title and pause button must stay
        // as they were.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(shown, nowPlaying());
        assertEquals(pauseVisibility, activity.findViewById(R.id.pause).getVisibility());
    }
}
