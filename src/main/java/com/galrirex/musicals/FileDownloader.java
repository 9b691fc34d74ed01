/*
 * onStartCommand runs on the main thread as each intent arrives, so a CANCEL is recorded at once
 * even while an earlier request is being copied. onHandleIntent then takes requests one at a time
 * on the service's worker thread, checking the recorded cancel time before starting and after each
 * read. Data goes to TO_PATH plus .partial and is renamed into place only once complete.
 */
package com.galrirex.musicals;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI (a URL or a local path) to TO_PATH, one request at a time, and tells of it
 * over LocalBroadcastManager: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the request's extras back. CANCEL stops the downloads of FROM_URI asked for
 * before it, queued or under way.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.musicals.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.musicals.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.musicals.extra.";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the last CANCEL for each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (key != null) {
                // A CANCEL without TIMESTAMP counts from the moment it arrives; a later CANCEL for
                // the same URI replaces the earlier time.
                cancelTimes.put(key, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL is still queued as usual; onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String to = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded CANCEL for its URI stops it.
        long requested = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
        if (isCancelled(from, requested)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File partial = new File(to + ".partial");
        URLConnection connection = null;
        try {
            connection = new URL(from.startsWith("/") ? "file://" + from : from).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only HTTP is checked for status; file URLs go straight to the type check.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error(intent, http.getResponseCode() + " " + http.getResponseMessage());
                    return;
                }
            }
            String type = connection.getContentType();
            // Keeps the bare type in lower case: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a
            // missing type becomes the empty string.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                error(intent, "Refused content type " + type);
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per 16 KiB read, so a cancel takes effect within one chunk; the
                    // partial file is deleted before CANCELLED is sent.
                    if (isCancelled(from, requested)) {
                        partial.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // lastProgress starts at 0, so the first chunk always reports; after that at
                    // most one PROGRESS per 250 ms.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        progress(intent, done, total);
                    }
                }
            }
            // A final PROGRESS follows the loop; with an unknown length (-1) total is sent as
            // done, so a receiver sees done equal to total.
            progress(intent, done, total < 0 ? done : total);
            // A failed rename is thrown into the catch below, which deletes the partial file and
            // sends ERROR.
            if (!partial.renameTo(new File(to))) {
                throw new IOException("Unable to write " + to);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            partial.delete();
            error(intent, e.toString());
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Cancelled when the last CANCEL for the URI is at or after the request: request 1000 and
     * cancel 1500 gives true, request 2000 and cancel 1500 gives false.
     */
    private boolean isCancelled(String key, long requested) {
        Long cancelled = cancelTimes.get(key);
        return cancelled != null && cancelled >= requested;
    }

    /**
     * Copies the request so these extras go only on this broadcast and do not build up on the
     * original.
     */
    private void progress(Intent request, long done, long total) {
        broadcast(new Intent(request).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total), "PROGRESS");
    }

    private void error(Intent request, String message) {
        broadcast(new Intent(request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message), "ERROR");
    }

    private void broadcast(Intent request, String name) {
        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + name, request);
    }
}
