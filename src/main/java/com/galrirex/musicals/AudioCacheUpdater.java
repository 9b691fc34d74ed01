/*
 * Handles only SET_DOWNLOADED requests: it takes the map registered under the filename, else reads
 * that file, else starts an empty map, then sets the key's path, downloaded flag and status,
 * writes the file and broadcasts the result with the request's extras. Each start command puts the
 * service in the foreground first, and onDestroy raises the cancelled flag.
 */
package com.galrirex.musicals;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map where there is one), saves that file and broadcasts SAVED, CANCELLED or ERROR
 * with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_PREFIX = "com.example.musicals.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return with no broadcast at all.
        if (!"com.example.musicals.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        // Stays ERROR when any IOException, such as a malformed file or a failed write, ends the
        // try.
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            // Using the registered map keeps memory and file in step; a missing file starts an
            // empty map so the first download still creates it.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.readFrom(file, AudioCacheService.defaultCapacity());
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Checked once, after loading; a destroy after this point does not stop the write.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Status is set last, so statusCallback sees the entry with its path and
                // downloaded flag already set.
                cache.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, "com.example.musicals.AudioCacheUpdater.broadcast." + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
