/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one queued intent at a time. It reports each outcome by a local
 * broadcast. A load or an expansion puts its result in the static currentPlaylist, which a later
 * expand or save then reads, so callers should issue a load or expand before either of those. Each
 * status change is kept in the volatile status field and also written to private shared
 * preferences, so getStatus, isLoading and isBusy can read it from any context, even when no
 * instance is running. A cancel intent is caught in onStartCommand, on the main thread, while a
 * job may still be running on the worker.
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

public class Audioplayer_1584441672_7ce4924c67_PlaylistManager extends IntentService {

    /**
     * Written by the worker through setStatus and read by onDestroy and broadcastError; volatile
     * because those calls can run on another thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD = "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.action.CANCEL";

    /**
     * Every ACTION_ and BROADCAST_ string begins with the getActionPrefix value, but the EXTRA_
     * keys use a shorter prefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.galrirex.musicals.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.galrirex.musicals.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galrirex.musicals.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_ITEMS_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_ARTISTS_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_ITEM_TYPES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrirex.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrirex.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; used as the maximum age only when a load intent carries
     * no max-age extra.
     */
    private static final long ONE_DAY = 1000L * 60 * 60 * 24;

    /**
     * Static, so it outlives each service instance; set by setCurrentPlaylist and by the loaded
     * and expanded broadcasts, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Kept in a field so onStartCommand and onDestroy can mark an in-flight load cancelled from
     * another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only in onStartCommand and never cleared, so every later intent this instance handles
     * sees it as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1584441672_7ce4924c67_PlaylistManager() {
        super("Audioplayer_1584441672_7ce4924c67_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(
            final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1584441672_7ce4924c67_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the load is cancelled or fails, if the file is missing, on an I/O error, or
     * if the file is stale. On cancel the status stays LOADING, as set by onHandleIntent; a
     * failure gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Read before opening so the time spent in open does not count toward the file's age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isInvalid()) {
                // loading was cancelled or failed
                if (loader.isInvalid()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: now 10,000, timestamp 4,000 and max age 5,000 give an age of 6,000,
                // which is over the limit, so the file is STALE. A timestamp later than now gives
                // a negative age, which is also treated as stale.
                final long age = now - loader.timestamp;
                if ((maxAgeMillisecs > 0L)
                        && ((age < 0L) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told of the new playlist before the loaded broadcast
                    // goes out from onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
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
     * Reads the last status that putStatus stored under "STATUS" in the same preferences file;
     * with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(
            final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper
                .getSharedPreferences(
                        "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                // valueOf turns the stored text back into a constant; putStatus always writes a
                // constant's name().
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Receivers can match this against the start of an intent's action to pick out this service's
     * actions and broadcasts.
     */
    public static String getActionPrefix() {
        return "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Stops a running or pending load, but not one begun during a save, so the file write can
     * finish. A running or pending expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Interrupt processing
        if (status == PlaylistStatus.SAVING) {
            // Finish saving file before quitting
        } else if ((loader == null) || !(loader.isRunning() || loader.isPending())) {
            // Not loading -- nothing to do
        } else {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder == null) || !(builder.isRunning() || builder.isPending())) {
            // Not busy building list -- nothing to do
        } else {
            builder.cancel();
        }
        super.onDestroy();
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
     * throws IOException, control falls through to ERROR_SAVING and an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        if ((playlist != null) && ((filename != null)
                && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader, which does the file write, and the loader field
            // then points at this save rather than at any earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like isLoading and isBusy, this reads the persisted status, so it reflects the last job of
     * any instance, not only a live one.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading here, so this is true for both LOADING and EXPANDING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading reports true while the file is still being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent has no max-age extra. Intents built by
                // createLoadIntent carry 0, which turns the check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // If a cancel has already arrived, loadPlaylist is skipped and the branch
                    // below reports CANCELLED_LOADING.
                    final Playlist playlist = cancelled ? null : loadPlaylist(
                            filename, maxAgeMillisecs);
                    // Cancellation is checked before a null result, so a load stopped part-way
                    // reports CANCELLED_LOADING, not the failure status loadPlaylist may have set.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once so the whole expansion works on the same parent, even if
                // currentPlaylist is replaced during the run.
                final Playlist listParent = currentPlaylist;
                if (listParent == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String parentPlaylistId = listParent.id;
                // A missing resource id extra defaults to 0.
                final int resItemsFile = intent.getIntExtra(EXTRA_ITEMS_RES_ID,
                        0);
                final int resTitlesFile = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resArtistsFile = intent.getIntExtra(EXTRA_ARTISTS_RES_ID, 0);
                final int resItemTypesFile = intent.getIntExtra(EXTRA_ITEM_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set it reaches
                // savePlaylist, which rejects it with ERROR_SAVING.
                final boolean saveExpandedPlaylist = (!"".equals(saveFilename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, listParent.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new list takes its id and title from the parent, and then its
                        // description, artwork, author and genre, so the expanded list shares the
                        // parent's identity.
                        builder = new Playlist.PlaylistExpander(
                                listParent.id, listParent.title);
                        final String[] items = resources
                                .getStringArray(resItemsFile);
                        final String[] titles = resources.getStringArray(resTitlesFile);
                        final String[] artists = resources.getStringArray(resArtistsFile);
                        final String[] itemTypes = resources.getStringArray(resItemTypesFile);
                        builder.description = listParent.description;
                        builder.artworkUrl = listParent.artworkUrl;
                        builder.author = listParent.author;
                        builder.genre = listParent.genre;
                        expandedPlaylist = builder.addTracks(items, titles,
                                artists, itemTypes)
                                .build();
                    }
                }
                // Checked before the result, so a cancel that arrives during addTracks or build
                // reports CANCELLED_EXPANDING even if a list came back.
                if ((builder != null) && builder.isCancelled()) {
                    // cancelled if true
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is given the expanded list.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // This broadcast replaces currentPlaylist with the expanded list, and any save
                    // below writes that same list.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    } else {
                        // Nothing to do
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; setting it here as
                // well marks the service busy even when the inputs are rejected.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; with no earlier load or expansion that is
                // null, which gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static is updated before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist gets the expanded list.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename,
            final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with the expanded broadcast, currentPlaylist is set before receivers hear of it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the latest status set, so callers must call setStatus before this
        // method to report the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, which is why a cancel here can reach a
     * load or expansion already running on the worker. The cancel intent is still queued
     * afterward, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field first and then writes to preferences, so broadcasts sent right after this
     * call and later getStatus reads agree on the value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(
                "com.galrirex.musicals.Audioplayer_1584441672_7ce4924c67.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the stored status is updated before the worker
                // moves on to its next step.
                edit.commit();
            }
        }
    }
}
