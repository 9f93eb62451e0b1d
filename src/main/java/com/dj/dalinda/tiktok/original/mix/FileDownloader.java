package com.dj.dalinda.tiktok.original.mix;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a remote file in a background thread: GET FROM_URI with the ACCEPT_HEADER into a temporary file next to
 * TO_PATH (".part" added), renamed to TO_PATH once complete. A response whose content type starts with one of the
 * UNACCEPTABLE_MIME_TYPES is an error. Unless OVERWRITE is set, a file already at TO_PATH counts as downloaded.
 * A start intent with the cancel action stops the download in progress of its FROM_URI, or drops it while queued.
 * <p/>
 * Broadcasts DOWNLOADING, then DOWNLOADED (with AUTOPLAY echoed), CANCELLED or ERROR (with ERROR_MESSAGE); each
 * carries FROM_URI, the first two also TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.dj.dalinda.tiktok.original.mix.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.dj.dalinda.tiktok.original.mix.extra.";

    /** The uri being downloaded, and whether a cancel for it has arrived. */
    private volatile String currentUri;
    private volatile boolean cancelled;
    /** The uris whose cancel arrived while their download was still queued. */
    private final Set<String> cancelledQueued = new HashSet<String>();

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent broadcast(String event, String uri) {
        Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtra(EXTRA + "FROM_URI", uri);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand().
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        synchronized (cancelledQueued) {
            cancelled = cancelledQueued.remove(uri);
            currentUri = uri;
        }
        if (cancelled) {
            sendBroadcast(broadcast("CANCELLED", uri));
            currentUri = null;
            return;
        }
        sendBroadcast(broadcast("DOWNLOADING", uri).putExtra(EXTRA + "TO_PATH", toPath));

        File target = new File(toPath);
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String mime : refused) {
                        if (type.startsWith(mime)) {
                            throw new IOException("Unacceptable content type " + type + " from " + uri);
                        }
                    }
                }
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while (!cancelled && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                if (cancelled) {
                    temp.delete();
                    sendBroadcast(broadcast("CANCELLED", uri));
                    return;
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
            }
            sendBroadcast(broadcast("DOWNLOADED", uri).putExtra(EXTRA + "TO_PATH", toPath)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch (IOException e) {
            temp.delete();
            sendBroadcast(broadcast("ERROR", uri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            currentUri = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker thread is busy with the download, so a cancel sets the flag here, on arrival.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            synchronized (cancelledQueued) {
                if (TextUtils.equals(currentUri, uri)) {
                    cancelled = true;
                } else {
                    cancelledQueued.add(uri);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
