/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Loading opens a file through
 * Playlist.PlaylistLoader, checks its age, and keeps the result in a static field that other
 * components read through getLoadedPlaylist(). Expanding builds a new playlist from that stored
 * one plus four string-array resources, notifies AudioService, and may then save it; saving writes
 * the stored playlist to a file. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so other components can poll it through readStatus() and its
 * wrappers. Cancel requests are caught in onStartCommand() on the main thread and flag the loader,
 * the expander and a shared cancelled flag that the worker checks between steps.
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

public class Audioplayer_1584453411_e9eae67aff_PlaylistManager extends IntentService {
    /**
     * onHandleIntent() and onStartCommand() compare the incoming intent's action with these
     * constants, so an intent with any other action does nothing.
     */
    private static final String ACTION_PREFIX = "com.galrirex.musicals.Audioplayer_1584453411_e9eae67aff.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the private SharedPreferences file that mirrors the current status under the STATUS
     * key, read back by readStatus().
     */
    private static final String PREFS_NAME = "com.galrirex.musicals.Audioplayer_1584453411_e9eae67aff.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.galrirex.musicals.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used when a LOAD intent carries no max-age extra; 86,400,000 ms = 24 × 60 × 60 × 1000.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000; /* 24 hours */

    private LocalBroadcastManager broadcastManager;

    /**
     * These actions are sent only through LocalBroadcastManager, so receivers must register with
     * the local manager in this process to get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String STATUS = "STATUS";
    /**
     * Worker-side copy of the status; broadcasts read it for EXTRA_STATUS and onDestroy() reads it
     * on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when a CANCEL request arrives through onStartCommand()
    private volatile boolean cancelled;

    // These fields are read from both the main thread and the worker thread
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // The loaded Playlist is a static class member so it can be shared across activities and
    // services.
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other components replace the shared playlist, which later EXPAND and SAVE requests then
     * use as their source.
     */
    static void setLoadedPlaylist(Playlist source) {
        loadedPlaylist = source;
    }

    // This is an Intent Factory method for the ACTION_LOAD action.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1584453411_e9eae67aff_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist(), so an existing file is
        // read whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS)) {
                String statusString = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Updates the in-memory status before persisting it, so broadcasts sent after this call carry
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    private void writeStatus(String property, PlaylistStatus newStatus) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(property, newStatus.name());
                // commit() writes synchronously, so the stored status is in place when setStatus()
                // returns.
                editor.commit();
            }
        }
    }

    public Audioplayer_1584453411_e9eae67aff_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audioplayer_1584453411_e9eae67aff_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so pollers see the request as
                // started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                // A null or empty filename ends the request with ERROR_LOADING; for a null name
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // If a cancel already arrived, loading is skipped; the null result is then
                    // caught by the cancelled branch below rather than reported as not loaded.
                    Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillisecs);

                    // playlistStore and playlistExpander keep their objects between requests in
                    // this instance, so a cancelled object left by an earlier request also makes
                    // this load count as cancelled.
                    boolean isLoaderCancelled = playlistStore != null && playlistStore.isCancelled();
                    boolean isExpanderCancelled = playlistExpander != null && playlistExpander.isCancelled();
                    if (cancelled || isLoaderCancelled || isExpanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means the status is STALE, NOT_FOUND or ERROR_LOADING.
                        // Receivers use EXTRA_STATUS to tell these apart.
                        if (playlist == null) {
                            // Broadcast when playlist is not loaded successfully from a local file
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is whatever loadPlaylist() set, for example STALE when
                            // the file is older than the max age.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver calling
                            // getLoadedPlaylist() sees this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The source is the playlist from the last successful load or expansion, or one
                // set through setLoadedPlaylist().
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistID = sourcePlaylist.id;

                    // A missing resource ID extra yields 0, which Resources.getStringArray()
                    // rejects with Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the boolean extra and a filename that is not empty;
                    // a null filename passes this test and is then refused by savePlaylist(),
                    // which reports ERROR_SAVING.
                    boolean isSaveAfterExpandingRequired = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Checked once before the resource arrays are read; a cancel arriving later
                    // reaches the expander itself and is checked after build().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the work starts so onStartCommand() and
                            // onDestroy() can cancel it from the main thread.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.title);

                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            // Metadata not passed to the expander's constructor is copied from the
                            // source so the expanded playlist keeps it.
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.category = sourcePlaylist.category;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is tested before a null result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the shared playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // On this path the status moves from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, with one broadcast for each outcome.
                        if (isSaveAfterExpandingRequired) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; with none loaded, savePlaylist()
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This action is handled in the service's onStartCommand() method
            }
        }
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor invalid,
     * and the file is within the max age; other outcomes return null and leave the reason in
     * status, except a cancelled open, which leaves LOADING for the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();
        try {
            // The age is measured from when loading began, not from when open() finishes.
            long startTimeMillis = System.currentTimeMillis();
            playlistStore.open(this, filename);
            boolean isLoaderCancelled = playlistStore.isCancelled();
            boolean isLoaderFailed = playlistStore.isInvalid();
            if (!isLoaderCancelled && !isLoaderFailed) {
                long playlistAgeMillisecs = startTimeMillis - playlistStore.timestamp;
                // Example: a start time of 100,000 and a file timestamp of 40,000 give an age of
                // 60,000, fresh under the 24-hour default; a timestamp after the start gives a
                // negative age, also treated as stale; a max age of 0 or less skips the check.
                if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0
                                            || playlistAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
            } else if (isLoaderFailed) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reports one outcome: SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast
     * for a null source, a null or empty filename, or a write failure.
     */
    private void savePlaylist(Playlist source, String filename) {
        boolean success = false;
        if (source != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping the source, so a cancel arriving during
            // the write marks this loader.
            playlistStore = new Playlist.PlaylistLoader(source);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status so receivers can tell which operation failed and how; the
     * filename and playlist ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent() waits
        // behind queued work, so a cancel can reach a load or expansion already running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared, so any LOAD or EXPAND still queued in this service
                // instance is also reported as cancelled.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // super still queues every intent, CANCEL included, and onHandleIntent() then does nothing
        // with a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so a write in progress can finish;
        // otherwise a running or pending loader is cancelled, and a running or pending expander is
        // cancelled in either case.
        boolean cancelOperation = status != PlaylistStatus.SAVING;

        if (cancelOperation && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
