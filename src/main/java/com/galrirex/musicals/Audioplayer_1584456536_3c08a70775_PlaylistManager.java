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
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audioplayer_1584456536_3c08a70775_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix() hands it out,
     * so receivers must build names from it. The EXTRA_ keys use a different prefix, so senders
     * must use these constants.
     */
    private static final String ACTION_BASE = "com.galrirex.musicals.Audioplayer_1584456536_3c08a70775.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.galrirex.musicals.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galrirex.musicals.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrirex.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrirex.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Key of the persisted status inside the preferences file named in readStatus and
     * putStatusPreference. Both methods must use the same file name, or readStatus always returns
     * UNKNOWN.
     */
    private static final String STATUS_PREF = "STATUS";
    private static final String EXTRA_STATUS = "com.galrirex.musicals.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives this service instance, which is destroyed once its intent
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these task fields and onDestroy and onStartCommand
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here. Every later LOAD or EXPAND
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audioplayer_1584456536_3c08a70775_PlaylistManager() {
        super("Audioplayer_1584456536_3c08a70775_PlaylistManager");
    }

    /**
     * Saves the playlist to a file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String name) {
        if (playlist == null || name == null || "".equals(name)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in loadTask so onDestroy can see it. onDestroy leaves it alone while status is
            // SAVING, so the file is not cut short.
            loadTask = new Playlist.PlaylistLoader(playlist);
            try {
                loadTask.write(this, name);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(name);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(name, null);
            }
        }
    }

    /**
     * Assigns this object's status and stores that status in SharedPreferences so it can be accessed
     * outside of an instance of this class.
     *
     * @see #readStatus(ContextWrapper)
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory status is set first. broadcastError reads this.status, so callers must
        // call setStatus before broadcasting.
        this.status = status;
        putStatusPreference(STATUS_PREF, status);
    }

    /**
     * Used to query the Playlist Manager status stored in SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.galrirex.musicals.Audioplayer_1584456536_3c08a70775.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREF)) {
            // The stored string must be the name of a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Loads a saved playlist from a file.
     *
     * The maxAgeMillisecs param can be used to specify that the playlist file can only be loaded
     * if it is less than or equal to the specified maximum age.
     * - Specify a value <= 0 in order to always load a playlist from a file, regardless of its age.
     * - Specify a value > 0 to only load if the age of the file is between 0 and the
     *   specified age, inclusive.
     *
     * If a playlist is not loaded due to a file error or the age constraint, the status is set
     * accordingly and null is returned.
     *
     * @see #ACTION_LOAD
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();
        try {
            // Taken before open() so the time spent opening does not count toward the age.
            // Example: with a limit of 86,400,000 ms, a file modified 86,400,001 ms earlier is
            // STALE. A negative age (modification time in the future) is also STALE when a
            // limit is set.
            long timeNow = System.currentTimeMillis();
            loadTask.open(this, filename);

            // Nothing is loaded if the task was cancelled or failed.
            if (!loadTask.isCancelled() && !loadTask.isInvalid()) {
                // Check the modification time to determine the age of the playlist file.
                long ageMillisecs = timeNow - loadTask.timestamp;

                // Only load the playlist file into memory if it is not too old.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // Playlist file is too old. Do not load it.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loadTask.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores this as the current
                    // playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loadTask.isInvalid()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Must stay before the IOException catch: FileNotFoundException is a subclass, and
            // the reverse order does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Returns null when the file is stale, missing, unreadable, or the task was cancelled or
        // failed. A failed task gives ERROR_LOADING; on a cancel no status is set here, so it
        // stays LOADING.
        return playlist;
    }

    /**
     * Stores a playlist statically so a common Playlist object is referenced throughout the app.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns the playlist stored by {@link #setCurrentPlaylist(Playlist)}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if Playlist Manager is actively expanding the current playlist.
     */
    static boolean isExpanding(ContextWrapper cw) {
        boolean expanding = false;
        // Reads the persisted status, so any component can ask without holding the service
        // instance.
        PlaylistStatus last = readStatus(cw);
        if (last == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * Returns true if Playlist Manager is actively loading or expanding the current playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean expanding = false;
        PlaylistStatus last = readStatus(cw);
        if (last == PlaylistStatus.LOADING || last == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * Returns true if Playlist Manager is actively saving or expanding the current playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean busy = false;
        PlaylistStatus last = readStatus(cw);
        if (last == PlaylistStatus.SAVING || last == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

   /**
     * Creates an intent to invoke the LOAD action of the Playlist Manager, loading the file
     * regardless of its age.
     */
    static Intent createLoadIntent(Context packageContext, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1584456536_3c08a70775_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // 0 turns the age check off. Without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Persists a status in SharedPreferences.
     */
    private void putStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.galrirex.musicals.Audioplayer_1584456536_3c08a70775.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here because every broadcast method uses it, and onCreate runs before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel while saving, so the playlist file is written completely.
        // Otherwise cancel a pending or running task.
        if (status != PlaylistStatus.SAVING && loadTask != null) {
            if (loadTask.isPending() || loadTask.isRunning()) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel the expand task if running
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the file name is checked, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                // One day is 86,400,000 ms. It applies only when the extra is absent.
                final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000L);  // Default to 1 day
                if (name == null || "".equals(name)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(name, null);
                } else {
                    final Playlist loadedPlaylist = cancelled ? null : loadPlaylist(name, max_age_milliseconds);
                    // CANCEL arrives on the main thread while loading runs on the worker. The
                    // cancelled flag on either task counts, including an expandTask left over from
                    // an earlier EXPAND in this instance.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(name, null);
                    } else if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers calling getCurrentPlaylist
                        // get the new playlist.
                        setCurrentPlaylist(loadedPlaylist);
                        loadedIntent.putExtra(EXTRA_FILENAME, name);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, name);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int resNumberId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resTitleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resDescId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name disables saving. A null name with the flag set still
                    // tries to save, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Catches a CANCEL that was received before this intent was handled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            final String[] filesArray = res.getStringArray(resNumberId);
                            final String[] titlesArray = res.getStringArray(resTitleId);
                            final String[] descsArray = res.getStringArray(resDescId);
                            final String[] typesArray = res.getStringArray(resTypeId);
                            // Carry over the current playlist's data before adding the resource tracks
                            expandTask.files = playlist.files;
                            expandTask.descriptions = playlist.descriptions;
                            expandTask.titles = playlist.titles;
                            expandTask.trackTypes = playlist.trackTypes;
                            expandedPlaylist = expandTask.addTracks(filesArray, titlesArray, descsArray, typesArray).build();
                        }
                    }
                    // Cancellation is checked after build(), so an expansion cancelled during the
                    // work is reported as cancelled even if a playlist was built.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers see the expanded playlist.
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. The status then moves to SAVING
                            // and on to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles the CANCEL action immediately, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread right away. The worker reads these flags after its
                // current step.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Ends the service. The running onHandleIntent finishes, but queued intents not
                // yet handled are dropped.
                stopSelf();
            }
        }
        // super also queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the prefix of the actions and broadcasts used by this service.
     */
    public static String getActionPrefix() {
        return Audioplayer_1584456536_3c08a70775_PlaylistManager.ACTION_BASE;
    }

    /**
     * Broadcasts PLAYLIST_SAVED with the name of the saved file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Broadcasts ERROR with the current status and, when given, the file name and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BASE + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set status first, because receivers read the reason from this extra.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }


}
