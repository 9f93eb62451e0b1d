/*
 * As an IntentService it handles one intent at a time on a worker thread. onHandleIntent reads the
 * item, asset folder and ringtone type from extras, then calls setRingtone. setRingtone maps the
 * type to a public folder, derives a display file name and opens the source stream. It removes
 * earlier media-store rows of that name, then writes the bytes. Below Android Q it writes a file
 * itself before inserting the row; from Q on it writes through the stream the resolver gives for
 * the inserted row. The result broadcast carries only an action and CATEGORY_DEFAULT.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (a bundled asset or a remote file) to the public ringtones, notifications or
 * alarms folder, registers it with the media store and makes it the default sound of that type;
 * broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.AUDIO_FOLDER");
        // The default 0 matches none of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so a
        // missing extra makes setRingtone return false and ERROR is broadcast.
        int type = intent.getIntExtra("com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_TYPE", 0);

        // Starts as ERROR so that a null item, a false result and a caught exception all end in
        // the same error broadcast.
        String action = "com.dj.dalinda.tiktok.original.mix.SetRingtoneService.ERROR";
        try {
            if (item != null && setRingtone(item, folder, type)) {
                action = "com.dj.dalinda.tiktok.original.mix.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter, since an intent matches only
        // filters that contain all of its categories.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            // Returns before any stream is opened, so an unknown type downloads nothing.
            return false;
        }

        // Example: uri "tracks/dance.mp3" with title "My Song" gives fileName "dance.mp3",
        // extension "mp3" and name "My Song.mp3". An empty title keeps "dance.mp3". A file name
        // without a dot yields an empty extension and the bare title.
        String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1) : "";
        String name = (item.title != null && item.title.length() > 0)
            ? item.title + (dot >= 0 ? "." + extension : "") : fileName;

        InputStream in = open(item, folder);
        try {
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            String where;
            String[] args;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the media store keeps the file in the folder and hands out a stream
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                args = new String[]{name, directory + "/"};
            } else {
                // Before Q this service writes the file at the public path itself and records that
                // path in the DATA column, which also serves as the lookup key.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                where = MediaStore.MediaColumns.DATA + "=?";
                args = new String[]{file.getAbsolutePath()};
            }

            // an earlier copy of the same name is replaced
            Cursor old = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, where, args, null);
            if (old != null) {
                while (old.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
                }
                old.close();
            }
            if (file != null) {
                // The file is completely written before the row is inserted.
                copy(in, new FileOutputStream(file));
            }
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                return false;
            }
            if (file == null) {
                // From Q on, the output stream exists only for an inserted row, so the copy has to
                // come after insert.
                copy(in, resolver.openOutputStream(uri));
            }
            // A RuntimeException thrown here, for example for a missing settings permission, is
            // caught in onHandleIntent and broadcast as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            // Closes the asset or HTTP input on every path; copy closes only its output.
            in.close();
        }
    }

    /** Opens the asset at folder/uri, or the remote file at uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset path example: folder "tracks" with uri "a.mp3" opens "tracks/a.mp3"; a null or
            // empty folder opens uri as given.
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // getResponseCode sends the request. Any status other than 200 disconnects and throws,
        // which onHandleIntent turns into an ERROR broadcast.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1. The output is closed even if a read or write
     * throws, and the input is left for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
