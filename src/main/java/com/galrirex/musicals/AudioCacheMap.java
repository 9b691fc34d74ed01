/*
 * Keeps cache entries in an access-ordered LinkedHashMap, so each get or put moves a key to the
 * end and iteration starts at the least recently used. Every setter, mergeFrom and readFrom end
 * with pushOut, which trims the map to capacity under the lock, then deletes the trimmed entries'
 * files and tells mapListener outside it. writeTo and readFrom keep the entries as a JSON items
 * array in that order, so loading rebuilds the same usage order.
 */
package com.galrirex.musicals;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's entries by key (a track's URI), least recently used first. Past its capacity
 * the least recently used entry is pushed out and its file deleted. Files lie in the app's cache
 * dir, which Android hands the runtime as java.io.tmpdir, so no Context is needed to find them.
 */
public class AudioCacheMap
{
    /**
     * pushOut calls this for each pushed-out downloaded entry with a non-empty path; success is
     * true when the file was already gone or its delete worked.
     */
    public interface MapListener
    {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /** A map that holds nothing, for a cache that is not there yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before use, so one cleared by another thread
     * between the null check and the call is never invoked as null.
     */
    public volatile MapListener mapListener;
    public volatile StatusCallback statusCallback;

    /**
     * With 0, as in EMPTY, an entry made by a setter is pushed out by that same call, so the map
     * stays empty.
     */
    private final int capacity;
    /**
     * The true access-order flag makes get and put count as a use; containsKey and iteration leave
     * the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * This get counts as a use and moves the key to the most recent end; a missing key adds
     * nothing.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public CacheItem.DownloadStatus getStatus(String key) {
        return getItem(key).status;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        String path = getPath(key);
        return path.isEmpty() ? "" : new File(path).getName();
    }

    /**
     * Each setter creates a missing entry as the most recent, so the trim that follows removes
     * older entries, not this one, unless capacity is 0.
     */
    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
        pushOut();
    }

    public void setPath(String key, String path) {
        entry(key).path = path;
        pushOut();
    }

    public void setProgress(String key, int percentDownloaded) {
        entry(key).progress = percentDownloaded;
        pushOut();
    }

    /** Tells statusCallback of the change. */
    public void setStatus(String key, CacheItem.DownloadStatus status) {
        entry(key).status = status;
        pushOut();
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public void update(String key, int percentDownloaded, CacheItem.DownloadStatus status) {
        setProgress(key, percentDownloaded);
        setStatus(key, status);
    }

    /** Where the cache keeps its files. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A new file path in the cache's directory for the key, named after its last segment. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // A last segment "a+b.mp3" becomes "a_b.mp3"; a key with no segment uses "track". The %08x
        // prefix is the key's hash as eight hex digits, -1 giving ffffffff, which keeps keys with
        // the same segment apart in most cases.
        name = (name == null ? "track" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format(Locale.ROOT, "%08x_%s", key.hashCode(), name)).getPath();
    }

    /** Takes the other map's entries for keys this one lacks or holds not downloaded. */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are taken under other's lock and applied under this one, so the two locks are
        // never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> taken = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                taken.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                // An own entry not downloaded yields to a downloaded one from other; when both are
                // not downloaded, the own one stays.
                if (own == null || (!own.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        pushOut();
    }

    /** Writes the entries to the file as JSON, replacing it whole. */
    void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating in access order writes the least recently used entry first, and readFrom
            // recreates entries in file order, so usage order survives a save and load.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                            .put("downloaded", item.downloaded).put("progress", item.progress)
                            .put("status", item.status.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Writing a side file and renaming it over the target leaves the earlier file, not a
        // cut-off one, when the write fails partway.
        File partial = new File(file.getPath() + ".partial");
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(("{\"items\":" + array + "}").getBytes(StandardCharsets.UTF_8));
        }
        if (!partial.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a file that writeTo wrote; a missing file throws FileNotFoundException. */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // No listeners are set, so the final trim deletes files without telling anyone.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Only key is required; missing path, downloaded, progress or status fall back to
                // "", false, 0 or READY, and a repeated key overwrites the same entry.
                CacheItem item = map.entry(json.getString("key"));
                item.path = json.optString("path", "");
                item.downloaded = json.optBoolean("downloaded");
                item.progress = json.optInt("progress");
                // A status name that is no DownloadStatus constant makes valueOf throw
                // IllegalArgumentException, reported as not a cache file.
                item.status = CacheItem.DownloadStatus.valueOf(json.optString("status", "READY"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + file, e);
        }
        // Fields are set directly above, so the trim runs once here; a file with more entries than
        // capacity loses its oldest.
        map.pushOut();
        return map;
    }

    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Pushes out the least recently used entries past the capacity, deleting their files. */
    private void pushOut() {
        // Files are deleted after the lock is released, so file work and listener calls never hold
        // it. With capacity 2 and keys A, B, C used in that order, A is removed.
        List<Map.Entry<String, CacheItem>> pushed = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > capacity && eldest.hasNext()) {
                pushed.add(eldest.next());
                eldest.remove();
            }
        }
        for (Map.Entry<String, CacheItem> entry : pushed) {
            String path = entry.getValue().path;
            // Entries not downloaded or without a path leave silently; an already missing file
            // counts as deleted.
            if (entry.getValue().downloaded && !path.isEmpty()) {
                File file = new File(path);
                boolean deleted = !file.exists() || file.delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }
}
