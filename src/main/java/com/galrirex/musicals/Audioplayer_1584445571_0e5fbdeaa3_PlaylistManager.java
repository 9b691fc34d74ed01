/*
 * Runs playlist jobs on the IntentService worker thread, one queued Intent at a time: load a
 * playlist file, expand the current playlist with tracks taken from string-array resources, and
 * save it back to a file. Results go out as local broadcasts, and the loaded or expanded playlist
 * becomes the static currentPlaylist shared with other code. Each step also writes a
 * PlaylistStatus to SharedPreferences, so the static is…/readStatus queries can report progress to
 * any component. ACTION_CANCEL is caught in onStartCommand on the main thread, so it takes effect
 * while a job is still running.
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
 * An {@link IntentService} subclass for loading playlists into memory and expanding them with track information.
 */
public class Audioplayer_1584445571_0e5fbdeaa3_PlaylistManager extends IntentService {

    /**
     * Names the SharedPreferences file that holds the status; getPrefix builds on it.
     */
    static final String INSTANCE_KEY = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager";

    static final String ACTION_LOAD = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_SAVED = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.musicals.Audioplayer_1584445571_0e5fbdeaa3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_FILENAME = "com.example.musicals.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.example.musicals.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.example.musicals.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.example.musicals.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.musicals.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE = "com.example.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the load max age when the Intent
     * carries none.
     */
    static final long MILLISECS_DAY = 86400000L;

    /**
     * Static so it outlives each service instance; load and expand replace it, and the expand and
     * save actions read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Fields below are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL and never cleared, so every later load or expand handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcastError sends its name, so callers set it
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1584445571_0e5fbdeaa3_PlaylistManager() {
        super(Audioplayer_1584445571_0e5fbdeaa3_PlaylistManager.class.getSimpleName());
    }

    static Intent newLoadIntent(Context context,
                                String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1584445571_0e5fbdeaa3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check in loadPlaylist off, unlike a missing extra,
        // which onHandleIntent treats as one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IOException. Status
     * is set for all of these except cancel, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        Playlist p = null;
        // Kept in the field so onStartCommand and onDestroy can mark this loader cancelled while
        // open or read is running.
        storage = new Playlist.PlaylistLoader();
        try {
            // The time is taken before open, so the file's age is measured from the start of the
            // load.
            long ts1 = System.currentTimeMillis();
            storage.open(this, filename);
            if (storage.isCancelled() || storage.isInvalid()) {
                // load aborted
                if (storage.isInvalid()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return p;
            }
            long fileModified = storage.timestamp;
            long ts2 = ts1;
            // Example: with maxAge 86,400,000 and a file changed 25 hours before, delta is
            // 90,000,000, which exceeds maxAge, so the result is STALE; a negative delta, from a
            // file time in the future, is also STALE.
            long delta = ts2 - fileModified;
            if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            // FRESH is set only after read returns; an IOException from read skips both it and the
            // AudioService call.
            p = storage.read(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(p);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Reads the last status any instance committed, so it works while the service is stopped. A
     * file without the key gives UNKNOWN, and a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(INSTANCE_KEY, 0);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                final String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Gives INSTANCE_KEY followed by a dot, for example for building keys under that namespace.
     */
    public static String getPrefix() {
        return new StringBuilder()
                .append(INSTANCE_KEY)
                .append(".")
                .toString();
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast, the same result as an IOException from write.
     */
    private void savePlaylist(Playlist p,
                              String filename) {
        try {
            if (p != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                storage = new Playlist.PlaylistLoader(p);

                if (storage == null) {
                    return;
                }
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together so in-process broadcasts and readStatus
     * callers see the same value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(INSTANCE_KEY, 0);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it.
                e.commit();
            }
        }
    }

    /**
     * Filename and playlist id are optional extras, added only when not null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use only the persisted status, so they report the last recorded state and not
     * whether a job is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast needs this, and onCreate runs before any Intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is left to finish; a load still pending or running is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled in any status, including SAVING.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day limit; newLoadIntent passes 0 to disable the
                // check.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MILLISECS_DAY);
                if (filename != null && !"".equals(filename)) {
                    // A cancel that arrived earlier skips the load, and the branch below reports
                    // it.
                    Playlist p = cancelled ? null : loadPlaylist(filename, maxAge);
                    // Cancelled means the flag is set or either worker reports cancelled; this
                    // wins over any loaded result, and status becomes CANCELLED_LOADING even
                    // though loadPlaylist may have set FRESH.
                    if (cancelled ||
                            !((storage == null || !storage.isCancelled())
                                    && (expander == null || !expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = p;

                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                        broadcaster.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
                else {
                    // A null filename is left out of the error broadcast, so receivers get only
                    // the status.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Read once into a local so a concurrent setCurrentPlaylist does not change the
                // input partway through.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String id = current.id;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that names no string-array, so callers
                    // must supply all four.
                    final int rootUrisResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    boolean willSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE,
                            false);
                    // Runs once. A cancel already received ends the request in it, with its one
                    // error broadcast.
                    do {
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, current.id);
                            return;
                        }
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new expander takes the current playlist's id and title, and
                                // the lines after copy its metadata, tags, attributes and extras,
                                // so the expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                String[] rootUris = res.getStringArray(rootUrisResId);
                                String[] displayNames = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.metadata = current.metadata;
                                expander.tags = current.tags;
                                expander.attributes = current.attributes;
                                expander.extras = current.extras;

                                // The four arrays are passed in parallel, in the order files,
                                // titles, descriptions, track types.
                                Playlist.PlaylistExpander ex = expander.addTracks(
                                        rootUris, displayNames, descriptions,
                                        trackTypes);

                                // expand
                                p = ex.build();
                            }
                        }
                    } while (false);
                    // A cancel during addTracks or build takes precedence over any result p.
                    if ((expander != null)
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced by it just below.
                        AudioService.onPlaylistExpanded(p);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = p;

                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                        broadcaster.sendBroadcast(i);

                        // Saving happens after the expanded broadcast, so a save failure gets its
                        // own ERROR_SAVING broadcast afterwards.
                        if (willSave) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and checks for a null currentPlaylist or a bad
                // filename.
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a cancel reaches the running job at
     * once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service after the queued work; onDestroy then cancels any
                // worker that is still pending or running.
                stopSelf();
            }
        }
        // Cancel Intents are queued as well, but onHandleIntent does nothing for them.
        return super.onStartCommand(intent, flags, startId);
    }
}
