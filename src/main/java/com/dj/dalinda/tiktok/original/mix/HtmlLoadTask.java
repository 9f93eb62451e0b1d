/*
 * Fetches a live stream's status page and parses its comma-separated values into a DownloadResult.
 * doInBackground derives the page address from the stream URL, records streamUrl and an error code
 * in fields, and returns null on failure. onPostExecute then reports that error before passing the
 * empty result to onDownloaded.
 */
package com.dj.dalinda.tiktok.original.mix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the Shoutcast status page (/7.html on the stream's host and port) of a live stream:
 * current listeners, status, peak, max and unique listeners, bitrate and the current song.
 */
final class HtmlLoadTask extends TrackInfoTask<String, DownloadResult> {

    /** Gets the status on the main thread; after an error it still gets {@link DownloadResult#empty()}. */
    interface DownloadListener {
        void onDownloaded(DownloadResult result);

        /** -1: the server has no status page, -3: the page cannot be read, -2: no connection. */
        void onError(String streamUrl, int error);
    }

    private final DownloadListener listener;
    private String streamUrl;
    private int error;

    HtmlLoadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String type = connection.getContentType();
            // A non-OK response or a missing or non-text content type means the server has no
            // status page (-1).
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || type == null || !type.startsWith("text/")) {
                error = -1;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Strips the tags, then splits into at most seven parts so that a song title holding
            // commas stays whole: "5,1,9,32,7,128,Artist, Song" gives the song "Artist, Song".
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than six fields means the page is unreadable (-3); a missing seventh field
            // gives an empty song.
            if (fields.length < 6) {
                error = -3;
                return null;
            }
            int[] values = new int[6];
            for (int i = 0; i < 6; i++) {
                // A non-numeric field throws NumberFormatException, which is caught below as -3.
                values[i] = Integer.parseInt(fields[i].trim());
            }
            return new DownloadResult(values[0], values[1], values[2], values[3], values[4], values[5],
                fields.length > 6 ? fields[6] : "");
        } catch (NumberFormatException e) {
            error = -3;
            return null;
        } catch (IOException e) {
            // Any other I/O failure, timeouts included, counts as no connection.
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onError(streamUrl, error);
            result = DownloadResult.empty();
        }
        listener.onDownloaded(result);
    }
}
