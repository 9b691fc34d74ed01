package com.galrirex.musicals;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir into a map and registers it under that
 * name, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME (and
 * MERGE_AND_DELETE, as asked).
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.readFrom(getFileStreamPath(filename),
                    AudioCacheService.defaultCapacity());
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.example.musicals.AudioCacheLoader.broadcast." + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
