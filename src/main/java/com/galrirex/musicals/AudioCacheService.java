/*
 * Keeps the current audio download cache in memory as an AudioCacheMap and coordinates
 * downloading, loading, saving and merging it through other services that answer by local
 * broadcast. Callers bind to it or send start actions; startDownload hands work to FileDownloader,
 * and four receivers registered in onCreate turn the downloader, loader, saver and updater replies
 * into cache status changes and re-broadcast them as AudioCache actions. Several pieces of shared
 * state tie this together. foregroundCount and pendingDownloads keep the service in the foreground
 * until each started download ends. savingFilename and loadingFilename match each reply to the
 * request in flight. lastChangeTime against lastSaveTime decides whether a save is needed. Maps
 * are also kept per cache filename in a static registry, so switching the current file or merging
 * another one reuses or fills them.
 */
package com.galrirex.musicals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements CacheListener
{
    /**
     * Capacity of every map this service creates, also returned by defaultCapacity().
     */
    private static final int DEFAULT_CACHE_CAPACITY = 1024;
    /**
     * One id for the foreground notification and for the progress updates, so the notify on
     * PROGRESS replaces the notification started by startForeground instead of adding a second
     * one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Name of the private preferences file that holds the notfound_ flags written by markNotFound
     * and read by mergeAndDelete.
     */
    private static final String MERGE_PREFERENCES = "AudioCacheService";

    /**
     * In-process broadcast bus used to register the four receivers and to send every AudioCache
     * broadcast; it is set in onCreate, so nothing may broadcast before that.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Filename the current map belongs to; empty until selectCache sets it, and compared with
     * AUDIO_CACHE_FILENAME on downloader broadcasts.
     */
    private String currentFilename = "";
    /**
     * Filename of the save in flight, or empty for none; startSaving sets it and any saver reply
     * for that name clears it, while replies naming another file are ignored.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty for none; loadFile will not start a second load of
     * the same name.
     */
    private String loadingFilename;
    /**
     * Filename to load once the save in flight ends; each saver reply loads it and clears it, and
     * loadFile or a LOADED reply clears it when that file is handled.
     */
    private String queuedFilename = "";
    /**
     * Time of the last status change, load or merge; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Zero until the first acknowledged save, so any change made before then counts as unsaved.
     */
    private long lastSaveTime;
    /** When the save in flight started: a change after it is not in that save. */
    private long saveStartTime;
    /**
     * Optional extra listener that cacheStatusCallback forwards each status change to after
     * broadcasting it.
     */
    private StatusCallback statusListener;
    /**
     * Keys whose downloads are still open; kept null rather than empty, because every removal sets
     * it back to null when it empties and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of open foreground holds: startDownload adds one per request that passes its pending
     * check, and each terminal broadcast or releaseForeground drops one, leaving the foreground
     * state at zero. It is clamped at zero so extra terminal events cannot drive it negative.
     */
    private int foregroundCount;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager, from onCreate until onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so maps registered by filename outlive any one service instance; registerCache
     * creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Given to every map this service makes current; reports a deletion done by the map as a
     * DELETED broadcast, or as an ERROR broadcast that names the path it failed to delete.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);

            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * This starts unregistered and without a status callback; onCreate attaches
     * cacheStatusCallback.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, mapListener);
    /**
     * Attached as the status callback of whichever map is current. Every status change counts as
     * an unsaved change, because lastChangeTime is set before the STATUS_CHANGE broadcast, which
     * carries the enum name as text and the key as FILE.
     */
    private StatusCallback cacheStatusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.musicals.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.musicals.extra.STATUS", status.name());
            intent.putExtra("com.example.musicals.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Turns FileDownloader broadcasts into cache updates. A broadcast is handled when it names the
     * current cache file or its key is already in the current map; otherwise DOWNLOADING,
     * PROGRESS, CANCELLED and ERROR are dropped, and DOWNLOADED is only forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String broadcastFilename = intent.getStringExtra("com.example.musicals.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast carries no filename; for example, a download started while
            // a.cache was current and finishing after a switch to b.cache gives false here.
            boolean isCurrent = broadcastFilename != null && broadcastFilename.equals(currentFilename);

            if ("com.example.musicals.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.musicals.extra.FROM_URI");
                // An empty key is ignored. The key is added to pendingDownloads again, but the set
                // keeps one entry for a key already added by startDownload, and no foreground
                // count is taken here.
                if (key != null && key.length() > 0 &&
                    (isCurrent || cache.contains(key)))
                {
                    String destination = intent.getStringExtra("com.example.musicals.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, destination);
                }
            }

            if ("com.example.musicals.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.musicals.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        String filePath = intent.getStringExtra("com.example.musicals.extra.TO_PATH");
                        // Both the flag and the status are set; startDownload reads the flag
                        // through isDownloaded to skip a later download of the same key.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);

                        // The PendingIntent from the request fires only when AUTOPLAY is set; a
                        // cancelled PendingIntent is ignored and handling goes on.
                        if (intent.getBooleanExtra("com.example.musicals.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.musicals.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException cx) {
                                }
                            }
                        }

                        // Read before the key is removed from pendingDownloads below; reading it
                        // afterwards would give false for a pending key and leave its foreground
                        // count held.
                        boolean stopForegroundService = isCurrent || isPending(key);

                        // Removed whether or not this download holds a count, and the set goes
                        // back to null once empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);

                        // Each finished download drops one hold; when the last one ends, the cache
                        // is saved if it changed and the foreground notification is removed.
                        if (stopForegroundService) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        String destination = intent.getStringExtra("com.example.musicals.extra.TO_PATH");
                        // Forwarded only with a filename, key and destination, and all original
                        // extras go along, including AUTOPLAY and AUTOPLAY_INTENT. A key not in
                        // the current map keeps its pending entry and count here, and the
                        // updater's SAVED, CANCELLED or ERROR broadcast releases them.
                        if (broadcastFilename != null && !broadcastFilename.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            destination != null && !destination.isEmpty())
                        {
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    new Intent("com.example.musicals.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class)
                                    .putExtras(intent.getExtras())
                                    .putExtra("com.example.musicals.extra.AUDIO_CACHE_FILENAME", broadcastFilename)
                                    .putExtra("com.example.musicals.extra.KEY", key)
                                    .putExtra("com.example.musicals.extra.PATH", destination));
                        }
                    }
                }
            }

            // Updates the foreground notification with the file name and a determinate progress
            // bar; pendingDownloads and foregroundCount stay as they are.
            if ("com.example.musicals.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.musicals.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (!isCurrent && !cache.contains(key)) {
                        return;
                    }
                    long bytesTransferred = intent.getLongExtra("com.example.musicals.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.musicals.extra.TOTAL_BYTES", 0);
                    String status = "";
                    String filePath = intent.getStringExtra("com.example.musicals.extra.TO_PATH");
                    if (filePath != null) {
                        // Only the last path segment is shown. '/' is tried first and '\' only
                        // when there is no '/'; for example "/data/files/song.mp3" shows
                        // "song.mp3". A missing path leaves the text empty.
                        int slash = filePath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = filePath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filePath = filePath.substring(slash + 1);
                        }
                        status = filePath;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(status)
                            .setProgress((int) totalBytes, (int) bytesTransferred, false)
                            .build();

                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }

            // Unlike DOWNLOADED, the key is removed from pendingDownloads here only when the
            // broadcast releases a count, that is when it names the current file or the key is
            // pending.
            if ("com.example.musicals.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.musicals.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (!isCurrent && !cache.contains(key)) {
                        return;
                    }
                    cache.setStatus(key, CacheItem.DownloadStatus.CANCELLED);

                    boolean stopForegroundService = isCurrent || isPending(key);

                    if (stopForegroundService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.musicals.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.musicals.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (!isCurrent && !cache.contains(key)) {
                        return;
                    }
                    cache.setStatus(key, CacheItem.DownloadStatus.ERROR);
                    String error = intent.getStringExtra("com.example.musicals.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastError(error);

                    } else {
                        broadcastError();
                    }

                    boolean stopForegroundService = isCurrent || isPending(key);

                    if (stopForegroundService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches AudioCacheSaver replies against savingFilename. SAVED, CANCELLED and ERROR each end
     * the save in flight and then start the queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.musicals.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");
                // Only the save this service started is acknowledged. Only this path advances
                // lastSaveTime, to when that save started; a change made since, or a cancelled or
                // failed save, leaves the changes counted as unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.example.musicals.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.example.musicals.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A reply with MERGE_AND_DELETE comes from mergeAndDelete
     * and folds another file's map into the current one; any other reply answers loadFile and is
     * accepted only for the file that is still current or still loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.musicals.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.musicals.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge of the current file into itself is ignored, and so is a file
                        // with no map registered under its name; neither case sends a LOADED
                        // broadcast.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap found = AudioCacheService.findCache(filename);
                            if (found != null) {
                                merged = true;
                                found.mapListener = mapListener;
                                found.statusCallback = cacheStatusCallback;
                                // The other file's registered map takes in the current map through
                                // mergeFrom, then becomes the current map and is registered under
                                // currentFilename. For example, merging old.cache while new.cache
                                // is current leaves the map loaded from old.cache registered as
                                // new.cache.
                                if (found != cache && cache != null) {
                                    found.mergeFrom(cache);
                                }
                                cache = found;
                                AudioCacheService.registerCache(currentFilename, cache);
                                // The other file's stored copy in the app's private files
                                // directory is deleted if it exists, and its result is ignored.
                                // The file is then marked not found so mergeAndDelete skips it
                                // next time, and its registry entry is dropped.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean isDeleted) {
                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                            }
                        }

                        if (merged) {
                            // Marks the merged map as changed so the next saveIfChanged writes it
                            // under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // A LOADED reply for a file that is no longer current is ignored.
                        // selectCache with merge set reuses the map registered under filename and
                        // calls mergeFrom with the map used until now when they differ; if none is
                        // registered, it creates and loads a fresh one.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Counts as a change, so the next saveIfChanged writes the loaded map
                            // back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.example.musicals.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // With MERGE_AND_DELETE, a missing file is recorded so later mergeAndDelete calls for
            // it start no load; otherwise the load in flight ends with an ERROR broadcast.
            if ("com.example.musicals.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");

                if (intent.getBooleanExtra("com.example.musicals.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.example.musicals.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");

                // Errors during a merge are dropped without marking the file, so a later
                // mergeAndDelete tries it again.
                if (!intent.getBooleanExtra("com.example.musicals.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads forwarded because they belonged to another
     * cache file. A reply releases a foreground count only if its key is still pending, as when
     * the current map did not hold the key at DOWNLOADED time; otherwise SAVED only broadcasts
     * DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.musicals.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.musicals.extra.KEY");
                if (key != null && key.length() > 0) {
                    String destination = intent.getStringExtra("com.example.musicals.extra.PATH");

                    if (intent.getBooleanExtra("com.example.musicals.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.musicals.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();

                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                    }

                    boolean isPending = isPending(key);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, destination);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, destination);
                    }
                }
            }

            if ("com.example.musicals.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.musicals.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPending(key);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.musicals.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.musicals.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPending(key);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    static int defaultCapacity() {
        return DEFAULT_CACHE_CAPACITY;
    }

    /**
     * Every call adds a hold that must be matched by exactly one decrement; startForeground with
     * the same id replaces the notification already shown.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Built once and reused, so later builds keep content text and progress set by earlier calls.
     * The channel id must match the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry instead of storing null,
     * which ConcurrentHashMap would reject.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Null for an empty name, an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap findCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ?
                cacheRegistry.get(filename) : null;
    }

    /**
     * Records in private preferences that filename had no stored file, as a true flag under
     * "notfound_" plus the filename; apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(MERGE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor store = prefs.edit();
            if (store != null) {
                store.putBoolean("notfound_" + filename, true);
                store.apply();
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map or a save of the same file already in flight. A
     * save for a different file replaces savingFilename, so only the newest save's reply is
     * matched. The map is registered under filename before the saver starts, so
     * findCache(filename) returns it during the save.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.example.musicals.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Ignored for an empty name or for a load of the same file already in flight; clears
     * queuedFilename when it names this file, since that load has now started.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.musicals.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    // Makes the registered map for filename current, or starts a fresh one and loads it
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap found = AudioCacheService.findCache(filename);
        // For a fresh map, the listeners are attached, the map is registered at once and the
        // stored file is loaded; the LOADED reply calls back into this method with merge set.
        if (found == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, mapListener);
            cache.statusCallback = cacheStatusCallback;
            AudioCacheService.registerCache(filename, cache);
            loadFile(filename);

        } else {
            found.mapListener = mapListener;
            found.statusCallback = cacheStatusCallback;
            // found.mergeFrom(cache) runs only when merge is set and the maps differ; otherwise
            // the previous map simply stops being current and stays registered if it was.
            if (merge && cache != null) {
                if (found != cache) {
                    found.mergeFrom(cache);
                }
            }
            cache = found;
        }
        // currentFilename changes last in both branches, after the new map is in place.
        currentFilename = filename;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under an explicit filename, which may differ from currentFilename.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Saves only when a change is newer than the last acknowledged save's start. For example, a
     * change at 1000 ms after a save acknowledged with start 900 ms still counts as unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR without a message; FILE is sent as an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file is already on disk, with its stored path.
     */
    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.FROM_URI", key);
        intent.putExtra("com.example.musicals.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.FROM_URI", key);
        intent.putExtra("com.example.musicals.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String destination) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.FROM_URI", key);
        intent.putExtra("com.example.musicals.extra.TO_PATH", destination);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.FROM_URI", key);
        intent.putExtra("com.example.musicals.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR naming the key in FILE and carrying a readable message.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.musicals.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicals.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicals.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the receivers and cacheStatusCallback all send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This channel is low importance,
        // silent, without badge and hidden on the lock screen, and its id matches
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map; this replaces a null or the EMPTY map
        // before the status callback is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, mapListener);
        }
        cache.statusCallback = cacheStatusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicals.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.musicals.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.musicals.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.musicals.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.musicals.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicals.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.musicals.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.musicals.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save in flight, so saver replies are ignored until startSaving sets a
            // name.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicals.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.musicals.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.musicals.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.musicals.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicals.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.musicals.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.musicals.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM take no action here. The intent and
     * its action must be non-null. START_NOT_STICKY means a killed service is not restarted unless
     * new start intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.musicals.AudioCache.action.START")) {
        }

        if (action.equals("com.example.musicals.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");
            // An empty FILENAME falls back to the current file; with neither, saveCache does
            // nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // ONLY_IF_CHANGED limits the save to when hasUnsavedChanges is true; without it, the
            // save is requested regardless of changes.
            if (!intent.getBooleanExtra("com.example.musicals.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }

        if (action.equals("com.example.musicals.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.musicals.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores an empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadFile(filename);
        }

        if (action.equals("com.example.musicals.AudioCache.action.SET_ITEM")) {
        }

        // Start actions reach the same code as bound callers, through startDownload and
        // deleteCachedFile.
        if (action.equals("com.example.musicals.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.example.musicals.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.musicals.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.musicals.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.musicals.extra.AUTOPLAY_INTENT"));
        }

        if (action.equals("com.example.musicals.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.example.musicals.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * The set keeps one entry per key, so adding a key twice changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true if the key is already pending, without starting a second download. Returns true
     * if the file is already present. Returns false for a null map, an empty key or no network.
     * The foreground notification is started before these checks, and released again when they
     * queue no download.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the foreground hold is taken, so a repeated request for a pending key
        // adds no count.
        if (isPending(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The hold is released below when nothing is queued, or otherwise by the download's
        // DOWNLOADED, CANCELLED or ERROR broadcast.
        startForegroundNotification(notification);

        File fileDestination;
        String filePath;

        if (cache != null && key != null && key.length() > 0) {
            // A key marked downloaded whose file no longer exists falls through and is downloaded
            // again; overwrite skips this check.
            if (!overwrite && cache.isDownloaded(key)) {
                filePath = cache.getPath(key);
                fileDestination = new File(filePath);
                if (fileDestination.exists()) {
                    cache.setStatus(key, CacheItem.DownloadStatus.READY);
                    broadcastAlreadyInCache(key, filePath);
                    releaseForeground();
                    return true;
                }
            }

            // Without network, nothing is queued and the hold is released.
            if (NetworkChecker.isAvailable()) {
                cache.setStatus(key, CacheItem.DownloadStatus.QUEUED);
                // The cache directory is created first and a new path is chosen and stored for the
                // key; TO_PATH is read back from the map.
                new File(cache.getDirectory()).mkdirs();
                filePath = cache.createPath(key);
                cache.setPath(key, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.musicals.extra.FROM_URI", key);
                intent.putExtra("com.example.musicals.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.example.musicals.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.musicals.extra.AUTOPLAY", autoplay);
                // Name of the file current at request time; the receiver compares it with
                // currentFilename to tell downloads for this file from downloads for a file
                // switched away from.
                intent.putExtra("com.example.musicals.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.musicals.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.musicals.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.musicals.extra.OVERWRITE", false);
                ArrayList<String> badFormats = new ArrayList<>();
                badFormats.add("text/html");
                intent.putStringArrayListExtra("com.example.musicals.extra.UNACCEPTABLE_MIME_TYPES", badFormats);
                startService(intent);
                // The key stays pending until a terminal broadcast removes it, so repeated calls
                // return true at once.
                addPendingDownload(key);
                return true;
            }
        }

        releaseForeground();
        return false;
    }

    // Drops the count that startDownload took for a request that queued no download
    private void releaseForeground() {
        // Same release steps as the receivers: clamp at zero, save if changed, then drop the
        // foreground notification.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public final boolean downloadFile(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request; status and foreground hold change
     * later, when the downloader's CANCELLED broadcast is handled.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.DownloadStatus status = cache.getStatus(key);
            if (status == CacheItem.DownloadStatus.QUEUED
                    || status == CacheItem.DownloadStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.example.musicals.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.example.musicals.extra.FROM_URI", key);
                intent.putExtra("com.example.musicals.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.musicals.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * filename must be non-null. Files marked not found and the current file are skipped;
     * otherwise the loader reads the file with MERGE_AND_DELETE, and AudioCacheLoaderReceiver does
     * the merge and the deletion.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean ignore = false;
            SharedPreferences prefs = getSharedPreferences(MERGE_PREFERENCES, MODE_PRIVATE);
            if (prefs != null) {
                ignore = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!ignore && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.musicals.extra.FILENAME", filename);
                intent.putExtra("com.example.musicals.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * filename must be non-null, and an empty name does nothing. The first file chosen takes over
     * the entries gathered so far through a merge. Switching from one file to another saves the
     * old map under its name and selects the new one without merging. With no map, the file is
     * selected directly.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            selectCache(filename, false);
        }
    }

    /**
     * These setters change only the current map and do nothing when it is null, as after
     * onDestroy.
     */
    public final void setItemProgress(String key, int percentDownloaded) {
        if (cache != null) {
            cache.setProgress(key, percentDownloaded);
        }
    }

    public final void setItemFlag(String key, boolean exists) {
        if (cache != null) {
            cache.setDownloaded(key, exists);
        }
    }

    public final void setItemStatus(String key, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void updateItem(String key, int percentDownloaded, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.update(key, percentDownloaded, status);
        }
    }

    public final String getCachePath() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null) && pendingDownloads.contains(key);
    }

    public final boolean containsItem(String key) {
        return (cache != null) ? cache.contains(key) : false;
    }

    public final boolean isCached(String key) {
        return (cache != null) ? cache.isDownloaded(key) : false;
    }

    public final String getItemPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    public final String getItemFileName(String key) {
        return (cache != null) ? cache.getFileName(key) : "";
    }

    /**
     * Returns true whenever the key is downloaded in the current map and
     * NetworkChecker.isAvailable() is true, even if the path is empty or the deletion fails. For
     * an existing file, the outcome comes through the FileDeleter callback as DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String key) {
        File fileDestination;
        final String filePath;

        if (cache != null && key != null && key.length() > 0 &&
                NetworkChecker.isAvailable() && cache.isDownloaded(key))
        {
            filePath = cache.getPath(key);
            if (filePath != null && filePath.length() > 0) {
                fileDestination = new File(filePath);
                if (fileDestination.exists()) {
                    FileDeleter deleter = new FileDeleter((isDeleted) -> {
                        if (isDeleted) {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.DownloadStatus.READY);
                            broadcastDeleted(key, filePath);

                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    deleter.execute(filePath);

                } else {
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.DownloadStatus.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Strictly greater, so a change in the same millisecond as the save start counts as saved; for
     * example 500 against 500 gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind, wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no broadcast reaches the service during teardown. The
     * save runs while cache is still set. The callbacks are then detached because the map may stay
     * in the static registry after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cache != null) {
            cache.statusCallback = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
