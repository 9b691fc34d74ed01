/*
 * Each download call starts its own thread, so listener callbacks arrive on that thread and not
 * the caller's. fetch first reports STATUS_FETCHING with the path, then saves the track under
 * cache/tracks by its last path segment, and every failure reports a status before null is passed
 * to onDownloaded.
 */
package com.galrirex.musicals;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's file, from an http(s) URL or a local path, into the app's cache, off the main
 * thread. The listener hears of the steps through onStatus and gets the fetched track, or null
 * where it failed.
 */
final class Downloader
{
    static final int STATUS_FETCHING = 0;
    /** The track could not be read or reached. */
    static final int STATUS_FAILED = -1;
    /** The server answered with an error. */
    static final int STATUS_REFUSED = -3;

    /**
     * Applied to both connecting and reading, so a stalled server fails after 15 seconds with an
     * IOException that becomes STATUS_FAILED.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    interface DownloadListener
    {
        void onDownloaded(TrackInfo2 trackInfo);

        void onStatus(String message, int code);
    }

    private final File directory;
    private final DownloadListener listener;

    Downloader(Context context, DownloadListener listener) {
        this.directory = new File(context.getCacheDir(), "tracks");
        this.listener = listener;
    }

    void download(final String path) {
        new Thread(() -> listener.onDownloaded(fetch(path)), "Downloader").start();
    }

    private TrackInfo2 fetch(String path) {
        listener.onStatus(path, STATUS_FETCHING);
        String name = path == null ? null : Uri.parse(path).getLastPathSegment();
        if (name == null) {
            listener.onStatus("No track to fetch", STATUS_FAILED);
            return null;
        }
        File file = new File(directory, name);
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (path.startsWith("http://") || path.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(path).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                // Only 200 passes; any other code, another 2xx included, is reported with its
                // message as STATUS_REFUSED.
                if (code != HttpURLConnection.HTTP_OK) {
                    listener.onStatus(code + " " + connection.getResponseMessage() + ": " + path, STATUS_REFUSED);
                    return null;
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(path);
            }
            directory.mkdirs();
            try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return new TrackInfo2(file);
        } catch (IOException e) {
            // Removes any partial copy so a failed fetch leaves no truncated file in the cache.
            file.delete();
            listener.onStatus(e.toString(), STATUS_FAILED);
            return null;
        } finally {
            // Runs on the refused return too, so each opened connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
