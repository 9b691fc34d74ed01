/*
 * Runs playlist work on a background queue: it loads a saved playlist file, expands the current
 * playlist with tracks from string-array resources, and saves a playlist to a file. Callers start
 * it with an intent whose action and extras choose the work, and onHandleIntent handles one intent
 * at a time. The load, expand and save paths record a PlaylistStatus both in a volatile field and
 * in private shared preferences, then report the outcome through local broadcasts. The loaded or
 * expanded playlist is kept in a static field that the save path uses and that other code can read
 * or replace through the static accessors. A cancel intent is caught in onStartCommand on the main
 * thread, and it flags the loader, the expander and the service so that the worker's next check
 * ends its run.
 */
package com.galrirex.musicals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584454016_9eda7c19cc_PlaylistManager extends IntentService {

	/** The prefix of this service's action and broadcast names. */
	private static final String ACTION_PREFIX = "com.example.musicals.Audioplayer_1584454016_9eda7c19cc.PlaylistManager.";

    /** The prefix of this service's extra names. */
    private static final String EXTRA_PREFIX = "com.example.musicals.PlaylistManager.extra.";

    /** The name of the preferences file holding the status. */
    private static final String PREFERENCES_NAME = "com.example.musicals.Audioplayer_1584454016_9eda7c19cc.PlaylistManager";

    /** The preferences key of the status. */
    private static final String KEY_STATUS = "STATUS";

    /** The filename of the playlist to be loaded or saved. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** The maximum age of the playlist file to be loaded. */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX  + "MAX_AGE_MILLISECS";

    /** The ID of the playlist. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Int extras naming string-array resources that ACTION_EXPAND reads for track files, titles,
     * descriptions and types. A missing extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Boolean extra for ACTION_EXPAND. It is read only when the filename extra is not the empty
     * string, and it makes the expanded playlist be written to that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX  + "SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus name on the not-loaded and error broadcasts, so receivers can
     * tell which failure happened.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action." + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action." + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action." + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action." + "CANCEL";

    // Action broadcasts
    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * LOADED carries the filename and playlist id, NOT_LOADED the filename and status, EXPANDED
     * the playlist id, SAVED the filename, and ERROR the status plus whichever of filename or id
     * is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expand and is the playlist that ACTION_SAVE writes.
     */
    private static Playlist currentPlaylist;

    /** Handles sending certain action broadcasts within this instance's process. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;



    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584454016_9eda7c19cc_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a context can query the
     * service's progress without binding to it. If nothing has been stored yet, it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                String name = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     * @param playlist the playlist to be set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584454016_9eda7c19cc_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * True only while an ACTION_EXPAND request is between its EXPANDING status and its final
     * status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if the status is currently one of the loading states; false otherwise.
     */
    static boolean  isLoading(ContextWrapper context) {
        // EXPANDING counts as loading too, so callers treat an expansion in progress as a load
        // that is not yet finished.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if the playlist is being saved or expanded; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1584454016_9eda7c19cc_PlaylistManager() {
        super("Audioplayer_1584454016_9eda7c19cc_PlaylistManager");
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside the app's process, so receivers must register with the same
        // LocalBroadcastManager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save keeps its state, so a save in progress is not marked
        // cancelled when the service is destroyed. A pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the following {@link Intent}s:
     * <ul>
     *     <li>{@link #ACTION_CANCEL}</li>
     * </ul>
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which lets a cancel reach work
        // that the worker thread is already doing. The cancel intent is still passed to super and
        // queued, where onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by the load and expand paths on the worker thread. Setting
                // the loader state and calling cancel on the expander let those objects stop their
                // own work as well.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Handles {@link Intent}s corresponding to the {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and
     * {@link #ACTION_SAVE} actions.
     *
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     *               This may be null.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so status readers see the request even when
                // it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, this default maximum age applies. createLoadIntent
                // always sets 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                if (filename != null && !"".equals(filename)) {
                    // When a cancel already arrived, the file is not opened at all, and the check
                    // below then reports CANCELLED_LOADING.
                    Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillis);
                    // If loading the playlist wasn't cancelled
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced only on success, so a failed load
                            // leaves the previous playlist available to save and expand.
                            Audioplayer_1584454016_9eda7c19cc_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancellation by any of the three sources overrides whatever status
                        // loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy shadows the static field, so the whole expansion uses the
                // playlist that was current when it started.
                Playlist currentPlaylist = Audioplayer_1584454016_9eda7c19cc_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // The id is taken before expansion so the error broadcasts below can still
                    // name the playlist.
                    String playlistId = currentPlaylist.id;
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // With a null filename the flag is still read. savePlaylist then rejects the
                    // null name and broadcasts ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.artworkUrl = currentPlaylist.artworkUrl;
                            playlistExpander.genre = currentPlaylist.genre;
                            playlistExpander.copyright = currentPlaylist.copyright;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked after build, so a cancel that arrives during
                    // addTracks is reported instead of the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the static field
                        // is replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1584454016_9eda7c19cc_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so receivers learn of
                            // the expansion before the status moves on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This saves the static current playlist. When nothing has been loaded or expanded
                // yet, savePlaylist broadcasts ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file.
     * @param playlistFilename the name of the file containing the saved playlist.
     * @param maxPlaylistFileAgeMillis the maximum age of the playlist file in milliseconds, measured from the
     *                                 playlist's timestamp to the time the load started; zero or less means no limit.
     * @return the loaded playlist or null if it was not loaded.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistFileAgeMillis) {
        // A new loader is created for each load and kept in the field, so a cancel on the main
        // thread can set its state while open or read is running.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The time is taken before opening, so slow file access does not add to the measured
            // age.
            long loadStartTimeMillis = System.currentTimeMillis();
            playlistLoader.open(this, playlistFilename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isInvalid()) {
                long ageMillis = loadStartTimeMillis - playlistLoader.timestamp;
                // Because && binds tighter than ||, a limit of 0 or less accepts any file.
                // Otherwise the age must lie within 0 and the limit. For example, with a limit of
                // 1000 and a timestamp 5000 before the start, the age is 5000, so the status
                // becomes STALE and null is returned. A timestamp later than the start gives a
                // negative age, which is also STALE.
                if (maxPlaylistFileAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxPlaylistFileAgeMillis) {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in the static field and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistLoader.isInvalid()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Saves a playlist to a file and broadcasts the result.
     */
    private void savePlaylist(Playlist currentPlaylist, String playlistFilename) {
        // A null playlist, a null or empty filename, or a failed write all fall through to the
        // ERROR_SAVING broadcast at the end. Only a successful write returns early.
        if (currentPlaylist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader that serialises it. It is kept in the field,
            // which is why onDestroy checks for SAVING before marking the loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is taken from the field, so callers must set the failure status before
     * calling this. Filename and id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the last playlist that was loaded, expanded or set. It is null until one of those
     * happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
       }

}
