/*
 * Runs playlist loading, expansion and saving as queued background work, then reports each outcome
 * to the app through local broadcasts. onHandleIntent takes one intent at a time on the service's
 * worker thread and branches on its action. A load reads a file through a loader; an expansion
 * adds tracks from string-array resources to the shared current playlist and can then save it; a
 * save writes the current playlist to a file. Each step records a status both in a volatile field
 * and in private SharedPreferences, so static helpers can query progress without binding. A cancel
 * intent is acted on in onStartCommand, on the main thread, by flagging the worker's loader and
 * expander.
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

public class Audioplayer_1584454435_5a2b85cbc9_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix; extra keys use a separate prefix, so an extra
     * key never matches an action string.
     */
    private static final String ACTION_PREFIX_ = "com.example.musicals"
            + ".Audioplayer_1584454435_5a2b85cbc9.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX_ = ACTION_PREFIX_
            + "broadcast.";
    private static final String EXTRA_PREFIX_ = "com.example.musicals"
            + ".PlaylistManager.extra.";
    public static final String ACTION_LOAD_ = ACTION_PREFIX_ + "action.LOAD";
    public static final String ACTION_EXPAND_ = ACTION_PREFIX_ + "action.EXPAND";
    public static final String ACTION_SAVE_ = ACTION_PREFIX_ + "action.SAVE";
    public static final String ACTION_CANCEL_ = ACTION_PREFIX_ + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED_ = BROADCAST_ACTION_PREFIX_
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ = BROADCAST_ACTION_PREFIX_
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ = BROADCAST_ACTION_PREFIX_
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED_ = BROADCAST_ACTION_PREFIX_
            + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR_ = BROADCAST_ACTION_PREFIX_
            + "ERROR";

    public static final String EXTRA_FILENAME_ = EXTRA_PREFIX_ + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS_ = EXTRA_PREFIX_
            + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS_ = EXTRA_PREFIX_ + "STATUS";
    public static final String EXTRA_PLAYLIST_ID_ = EXTRA_PREFIX_
            + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID_ = EXTRA_PREFIX_
            + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID_ = EXTRA_PREFIX_
            + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID_ = EXTRA_PREFIX_
            + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID_ = EXTRA_PREFIX_
            + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING_ = EXTRA_PREFIX_
            + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot from ACTION_PREFIX_, so the preferences file is named after the
     * prefix ending in "PlaylistManager".
     */
    private static final String SHARED_PREFS_NAME_ = ACTION_PREFIX_
            .substring(0, ACTION_PREFIX_.length() - 1);
    private static final String KEY_STATUS_ = "STATUS";

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance; expansion
     * starts from it and the save action writes it.
     */
    private static Playlist currentPlaylist_;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, not locals, so onStartCommand and onDestroy can reach the loader or expander
     * while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader store_;
    private volatile Playlist.PlaylistExpander builder_;
    private LocalBroadcastManager broadcaster_;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand on this service
     * instance reports as cancelled.
     */
    private volatile boolean cancelled_;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent built elsewhere
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent r = new Intent(ACTION_LOAD_, null, context,
                Audioplayer_1584454435_5a2b85cbc9_PlaylistManager.class);
        r.putExtra(EXTRA_FILENAME_, filename);
        r.putExtra(EXTRA_MAX_AGE_MILLISECS_, 0L);
        return r;
    }

    /**
     * Loads the playlist stored in the given file.
     * Returns null if the stored playlist is older than maxAge (when maxAge is positive),
     * if the file is missing or if loading fails; the status is set accordingly.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist r = null;
        // Stored in the field before open() so that a cancel arriving on the main thread can flag
        // this loader mid-read.
        store_ = new Playlist.PlaylistLoader();
        try {
            // The clock is read before open(), so the time spent opening does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            store_.open(this, filename);
            // If the loader was cancelled, null is returned and the status set by the caller
            // stays as it is. A loader that failed without throwing gives ERROR_LOADING.
            if (!store_.isCancelled() && !store_.isInvalid()) {
                // A negative age means a timestamp in the future, which also counts as stale. With
                // maxAge 86400000 and a timestamp two days old, pAge is 172800000, which is above
                // the limit, so the status becomes STALE and null is returned.
                long pAge = now - store_.timestamp;
                if (maxAge > 0 && (pAge < 0 || pAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    r = store_.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told here, before the caller updates currentPlaylist_
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(r);
                }
            } else if (store_.isInvalid()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return r;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX_;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist_;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist_ = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus r = PlaylistStatus.UNKNOWN;
        SharedPreferences  p = context.getSharedPreferences(SHARED_PREFS_NAME_, Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains(KEY_STATUS_))
                r = PlaylistStatus.valueOf(p.getString(KEY_STATUS_, PlaylistStatus.UNKNOWN.name()));
        }
        return r;
    }

    /**
     * These helpers read the persisted status, not status_, so they work from any component that
     * has a context, without a running or bound service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean r = readStatus(context) == PlaylistStatus.EXPANDING;
        return r;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1584454435_5a2b85cbc9_PlaylistManager() {
        super("Audioplayer_1584454435_5a2b85cbc9_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs; the service lifecycle calls
        // onCreate first.
        broadcaster_ = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // During a save, store_ holds the writer, so it is not marked cancelled and the write can
        // finish. Any other pending or running loader is stopped.
        if (status_ != PlaylistStatus.SAVING) {
            if (store_ != null && (store_.isPending() || this.store_.isRunning())) {
                store_.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder_ != null && (builder_.isPending() || builder_.isRunning())) {
            builder_.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        status_ = status;
        saveStatus(KEY_STATUS_, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME_);
                // An absent extra means a one-day limit, while createLoadIntent passes 0, which
                // means no limit.
                final long pAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_, 
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Skips the file entirely if a cancel has already been seen.
                    Playlist newPlaylist = cancelled_ ? null : loadPlaylist(filename, pAge);
                    // Cancellation can come from the flag or from either helper being flagged, and
                    // it takes precedence over any result that was loaded.
                    if (cancelled_ || (store_ != null && store_.isCancelled()) || (builder_ != null && builder_.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED_);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success and before the
                            // broadcast, so a receiver calling getCurrentPlaylist sees the new
                            // one.
                            currentPlaylist_ = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME_, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID_, newPlaylist.id);
                            broadcaster_.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                            // or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS_, status_
                                .name());
                            broadcast.putExtra(EXTRA_FILENAME_, filename);
                            broadcaster_.sendBroadcast(broadcast);
                        } // endelse
                    } // endelse
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever load or earlier expansion last set; with none, it
                // fails as ERROR_EXPANDING.
                Playlist p = currentPlaylist_;
                boolean save = false;
                if (p != null) {
                    String playlistId = p.id, filename = "";
                    // Each ID must name a string-array resource. A missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID_, 0), 
                            titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID_, 0),
                            descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_, 0),
                            trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_, 0);
                    // Saving after the expansion needs both a filename other than "" and the save
                    // flag set to true.
                    if (!"".equals(filename = intent.getStringExtra(EXTRA_FILENAME_)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_, false)) {
                        save = true;
                    }
                        
                    Playlist newPlaylist = null;
                    Resources res;
                    // A cancel seen at this point returns before any builder is made, and it
                    // reports the source playlist's id.
                    if (cancelled_) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if (p == null || (res = getResources()) == null) {
                            newPlaylist = null;
                        } else {
                            // The new playlist keeps the source's id, title and metadata, so
                            // receivers can match the expanded list to the one they already hold.
                            builder_ = new Playlist.PlaylistExpander(p.id, p.title);
                            String[] files = res.getStringArray(filesId), titles = res
                                .getStringArray(titlesId), descriptions = res
                                .getStringArray(descriptionsId), trackTypes = res
                                .getStringArray(trackTypesId);
                            builder_.description = p.description;
                            builder_.artworkUrl = p.artworkUrl;
                            builder_.author = p.author;
                            builder_.link = p.link;
                            newPlaylist = builder_.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A builder cancelled from the main thread while it was building discards its
                    // result, even a non-null one.
                    if (builder_ != null && builder_.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Tell the audio service about the expanded playlist
                            AudioService.onPlaylistExpanded(newPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist_ = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID_, newPlaylist.id);
                            broadcaster_.sendBroadcast(broadcast);
                            // The save runs after the EXPANDED broadcast, so a save failure
                            // arrives as a separate ERROR broadcast later, with status
                            // ERROR_SAVING.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is current. Null is possible if nothing was loaded, and
                // it ends as ERROR_SAVING.
                savePlaylist(currentPlaylist_, intent.getStringExtra(EXTRA_FILENAME_));
            } else if (ACTION_CANCEL_.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        } 
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checked up front so that invalid input produces an ERROR_SAVING broadcast rather than an
        // exception from the writer.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the store_ field, so a cancel on the main thread can also flag a save.
            store_ = new Playlist.PlaylistLoader(playlist);
            if (store_ == null)
                return;
    
            try {
                store_.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Receivers get the reason from the status name. The filename and playlist id extras are
     * present only when known, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR_);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS_, status_.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME_, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID_, playlistId);
        broadcaster_.sendBroadcast(broadcast);
    }

    /**
     * Only the filename is sent; receivers read the playlist itself from getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED_);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME_, filename);
        broadcaster_.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(SHARED_PREFS_NAME_, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is on disk before the worker
                // moves on and readStatus in another component can see it.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_.equals(action)) {
                cancelled_ = true;
                // If actually started the load / save thread then cancel it
                if (store_ != null) {
                    store_.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder_ != null) {
                    builder_.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any pending or running work again.
                stopSelf();
            }
        }
        // The superclass queues every intent, including the cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
