/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action and
 * records progress through setStatus, which keeps the status in a field and also persists it in
 * SharedPreferences. Because of that, the static isExpanding-style checks can read it without a
 * service instance. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and both SAVE and EXPAND read it. Cancellation arrives through onStartCommand,
 * which flags the running loader or expander before the cancel intent is queued.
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

public class Audioplayer_1584458335_de8ade0fed_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.galrirex.musicals.Audioplayer_1584458335_de8ade0fed.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    protected static final String EXTRA_PREFIX = "com.galrirex.musicals.PlaylistManager.extra.";

    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Extras read by EXPAND; each must name a string-array resource.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Maximum playlist age for LOAD. Zero or less accepts a file of any age, and when the extra is
     * absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String PLAYLIST_MANAGER_PREFERENCES = "com.galrirex.musicals.Audioplayer_1584458335_de8ade0fed.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;


    /**
     * A max age of 0 makes loadPlaylist read the file whatever its timestamp, unlike the one-day
     * default used when the extra is missing.
     */
    static Intent createLoadIntent(final Context ctx, final String fullPath) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1584458335_de8ade0fed_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fullPath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it was read as fresh. A cancelled, invalid, stale, missing or
     * unreadable file yields null, with the status naming the case. A cancel leaves the status as
     * LOADING so that onHandleIntent can report CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fullPath, long maxAgeMillis) {
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage == null) {
            return null;
        }
        long now, age;
        Playlist playlist = null;

        try {
            now = System.currentTimeMillis();

            playlistStorage.open(this, fullPath);

            if (playlistStorage.isCancelled() || playlistStorage.isInvalid()) {
                // nothing to load
                if (playlistStorage.isInvalid()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            age = now - playlistStorage.timestamp;

            // Example: with maxAgeMillis 86400000 and a file stamped two hours ago, age is 7200000
            // and the playlist is read as FRESH. A timestamp in the future gives a negative age
            // and counts as STALE unless maxAgeMillis is 0 or less.
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = playlistStorage.read(this);
                setStatus(PlaylistStatus.FRESH);

				/* playlist is fresh. Hand it to the audio service */
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                // A stale playlist is not read, so null is returned and the caller broadcasts
                // PLAYLIST_NOT_LOADED carrying STALE.
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by putStatus, or UNKNOWN when the key was never written. valueOf
     * throws IllegalArgumentException for a string that is not a constant name, but putStatus only
     * ever writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public Audioplayer_1584458335_de8ade0fed_PlaylistManager() {
        super(Audioplayer_1584458335_de8ade0fed_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty path fails at once with ERROR_SAVING. A successful write
     * reports SAVED and broadcasts the path, and an IOException ends in the same error status and
     * broadcast as bad input.
     */
    private void savePlaylist(Playlist p, String fullPath) {
        if (p == null || fullPath == null || "".equals(fullPath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fullPath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        playlistStorage = new Playlist.PlaylistLoader(p);

        if (playlistStorage == null) {
            return;
        }

        try {
            playlistStorage.write(this, fullPath);

			/* report that save succeeded */
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fullPath);

            return;

        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fullPath, null);
    }

    /**
     * The field is what the broadcasts report. The persisted copy lets other components poll
     * progress through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fullPath) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fullPath);

        broadcastManager.sendBroadcast(intent);

    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast; it runs on the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fullPath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which stage failed, for example ERROR_SAVING versus
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fullPath != null) {
            intent.putExtra(EXTRA_FILENAME, fullPath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this app's process; every broadcast method
        // depends on this being set here.
        broadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1584458335_de8ade0fed_PlaylistManager.this);

    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while saving, so destroying the service leaves a write
        // alone. Pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        // A null or unknown action matches no branch, and the intent is ignored.
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fullPath = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age: one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (fullPath == null || "".equals(fullPath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fullPath, null);
                return;
            }
            // A cancel that arrived earlier skips the load entirely.
            Playlist playlist = cancelled ? null : loadPlaylist(fullPath, maxAgeMillis);
            // Cancellation wins even over a successful load, so a playlist read just before a
            // cancel is not broadcast as loaded.
            if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fullPath, null);
            }
            else if (playlist == null) {
                // This covers stale, invalid, not-found and unreadable files; the status extra
                // tells them apart.
                broadcastPlaylistNotLoaded(fullPath);
            }
            else {
                broadcastPlaylistLoaded(playlist, fullPath);
            }

        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;
            // Expands whatever playlist was last loaded, expanded or set. With none, expansion
            // fails before any resources are read.
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = p.id;
            // get parameters from intent
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // Each id defaults to 0 when missing. Callers must pass valid string-array ids,
            // because getStringArray throws Resources.NotFoundException for an id it cannot
            // resolve.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fullPath = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty path turns the save off here. A null path with the flag set still
            // reaches savePlaylist, which reports ERROR_SAVING after the expansion has been
            // broadcast.
            boolean saveAfterExpanding = !"".equals(fullPath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // expand playlist
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            }
            else if (p != null) {
                Resources r = getResources();
                if (r != null) {
                    // The expander takes its id, title and directories from the current playlist,
                    // then builds from the four resource arrays.
                    expander = new Playlist.PlaylistExpander(p.id, p.title);
                    String[] files = r.getStringArray(filesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descriptions = r.getStringArray(descriptionsResId);
                    String[] trackTypes = r.getStringArray(trackTypesResId);
                    expander.resourceDirectory = p.resourceDirectory;
                    expander.assetsDirectory = p.assetsDirectory;
                    expander.audioTrackDirectory = p.audioTrackDirectory;
                    expander.videoDirectory = p.videoDirectory;

                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }

            // A cancel can land while addTracks runs, so this check after build discards a result
            // even when one was produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

				/*
				 * Playlist was successfully expanded.
				 */
                AudioService.onPlaylistExpanded(expandedPlaylist);
                // AudioService receives the playlist before any broadcast.
                // broadcastPlaylistExpanded also makes it the current playlist, so a later SAVE
                // writes the expanded version.
                broadcastPlaylistExpanded(expandedPlaylist);

                if (saveAfterExpanding) {
                    // Saving in the same handler moves the status from EXPANDED to SAVING, then to
                    // SAVED or ERROR_SAVING, and a PLAYLIST_SAVED broadcast follows the EXPANDED
                    // one.
                    savePlaylist(expandedPlaylist, fullPath);
                    return;
                }
            }
            else {
                // This also covers a null Resources, where no expander was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or switches straight to ERROR_SAVING on a null
            // playlist or empty path.
            setStatus(PlaylistStatus.SAVING);

            final String fullPath = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fullPath);

        }
        else if (ACTION_CANCEL.equals(action)) {
            // nothing to do -- cancelling is handled in onStartCommand
        }
    }

    private void broadcastPlaylistLoaded(Playlist p, String fullPath) {
        if (p == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast so that receivers calling getCurrentPlaylist get this playlist.
        setCurrentPlaylist(p);
        intent.putExtra(EXTRA_FILENAME, fullPath);
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fullPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status, for example STALE or NOT_FOUND, explaining why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist p) {

        if (p == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(p);
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before IntentService queues the intent, so a cancel takes
        // effect while an earlier intent is still being handled on the worker thread. cancelled is
        // only ever set to true, so every later intent this instance handles is treated as
        // cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service regardless of queued intents, and
            // onDestroy then cancels any loader or expander still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
