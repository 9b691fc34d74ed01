/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in private shared preferences through setStatus, so other components can
 * poll progress through the static status helpers without binding to the service. The last loaded
 * or expanded playlist sits in a static field: expand and save requests read it, so a load or
 * setCurrentPlaylist call must come first. Results leave as local broadcasts, and a cancel Intent
 * is intercepted in onStartCommand on the main thread, where it flags the running loader or
 * expander.
 */
package com.galrirex.musicals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist}s in a background thread. Broadcasts Intents when loading,
 * expanding, and saving. Also broadcasts Intents with the status on errors.
 */
public class Audioplayer_1584443519_8e9caf4951_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; set after a successful load or expand and
     * read by later expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy change its state to CANCELLED on the main
     * thread while the worker thread is using it; each load and save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same reason as loader; a new one is built for each expand request and may
     * be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel Intent and never cleared in this class, so every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast this service sends goes through it and stays within
     * the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Last status set by this instance; sendErrorBroadcast and the not-loaded broadcast copy its
     * name into EXTRA_STATUS, so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Matched in onHandleIntent; ACTION_CANCEL is handled earlier, in onStartCommand, because the
     * worker thread handles Intents one at a time.
     */
    private static final String ACTION_LOAD = "com.sampleartist.musicals.Audioplayer_1584443519_8e9caf4951.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.sampleartist.musicals.Audioplayer_1584443519_8e9caf4951.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.sampleartist.musicals.Audioplayer_1584443519_8e9caf4951.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.sampleartist.musicals.Audioplayer_1584443519_8e9caf4951.PlaylistManager.action.CANCEL";



    private static final String EXTRA_FILENAME = "com.sampleartist.musicals.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.sampleartist.musicals.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.sampleartist.musicals.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleartist.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleartist.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only by load requests; if it is absent the default of one day applies, while
     * newLoadIntent passes 0 to turn the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleartist.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when the expand request also carries a filename that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleartist.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.sampleartist.musicals.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.sampleartist.musicals.PlaylistManager.extra.PLAYLIST_ID";



    /**
     * Status is stored here under SHARED_PREF_STATUS as the enum constant's name, which getStatus
     * turns back with valueOf, so renaming a constant breaks reading values already stored.
     */
    private static final String SHARED_PREF_FILE =
            "com.sampleartist.musicals.Audioplayer_1584443519_8e9caf4951.PlaylistManager";

    private static final String SHARED_PREF_STATUS = "STATUS";



    private static final String ACTION_PREFIX =
            "com.sampleartist.musicals.Audioplayer_1584443519_8e9caf4951.PlaylistManager.";

    private static final String BROADCAST_PREFIX =
            "com.sampleartist.musicals.Audioplayer_1584443519_8e9caf4951.PlaylistManager.broadcast.";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent when a load ends with no playlist and no cancellation, for example a stale or missing
     * file; being private, it cannot be named from outside this class.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";



    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used when a load Intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;



    public Audioplayer_1584443519_8e9caf4951_PlaylistManager() {
        // The name given to super becomes the name of the IntentService worker thread.
        super("Audioplayer_1584443519_8e9caf4951_PlaylistManager");
    }



    /**
     * Creates an Intent that starts this service to load a playlist from a
     * playlist file in the background. The maximum age is set to 0, so the
     * file is loaded whatever its age.
     *
     * @param context required {@link Context} to start the service from
     * @param filename <code>String</code> name of the playlist file
     */
    static Intent newLoadIntent (Context context, String filename) {
        // An explicit Intent aimed at this class, so startService delivers it here with
        // ACTION_LOAD.
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1584443519_8e9caf4951_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);

        // Zero is not positive, so loadPlaylist skips the age test entirely.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }



    /**
     * Invoked by {@link #onHandleIntent} to load a playlist file. If
     * <code>maxAgeMillisecs</code> is positive and the file is older than
     * that, or its timestamp lies in the future, returns without loading.
     *
     * @see Playlist
     * @param filename <code>String</code> name of the playlist file
     * @param maxAgeMillisecs maximum age of the file; 0 or less for any age
     * @return the loaded <code>Playlist</code>; returns null if there is no
     *         playlist or it is too old
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // A new loader for each call, held in the field so a cancel or onDestroy arriving mid-load
        // reaches this one.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before opening, so the file's age is measured from when the load began.
            long loadStartTime = System.currentTimeMillis();
            loader.open(this, filename);
            // On cancellation no status is set here, so the status stored before the load
            // stands and null is returned; a loader error gives ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isInvalid()) {
                // Example: start 1,000,000 and file timestamp 400,000 give an age of 600,000,
                // within the 86,400,000 default; a negative age means the timestamp is later than
                // the start.
                long fileTimestampMillisecs
                        = (loadStartTime - loader.timestamp);
                if (maxAgeMillisecs > 0
                        && (fileTimestampMillisecs < 0
                                || fileTimestampMillisecs > maxAgeMillisecs)){
                    // Returns null, so onHandleIntent sends the not-loaded broadcast with STALE as
                    // its status.
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and broadcasts
                // it.
                AudioService.onPlaylistLoaded(result);
            } else if (loader.isInvalid()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is
            // its subclass and would otherwise be caught as a general load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }



    /**
     * Reads the persisted status, so it works from any context even when the service is not
     * running; with no stored key it gives UNKNOWN, and a stored name that is not an enum constant
     * makes valueOf throw.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(
                SHARED_PREF_FILE, MODE_PRIVATE);

        if (settings != null && settings.contains(SHARED_PREF_STATUS))
            result = PlaylistStatus.valueOf(
                    settings.getString(SHARED_PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));

        return result;
    }



    /**
     * BROADCAST_PREFIX is this prefix followed by "broadcast.", so the value also prefixes every
     * broadcast action.
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }



    /**
     * Replaces the playlist that later expand and save requests will use; the field is static and
     * has no locking.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    /**
     * Saves a playlist with {@link Playlist.PlaylistLoader}. Broadcasts
     * {@link #BROADCAST_PLAYLIST_SAVED} if saved, otherwise
     * {@link #BROADCAST_ERROR}.
     *
     * @param playlist required {@link Playlist}
     * @param filename required <code>String</code> name of a file to save;
     *        null or empty is an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any failed check or IOException falls through to ERROR_SAVING and an error broadcast,
        // which carries the filename only when it is not null.
        if (playlist != null && filename != null
                && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // With status already SAVING, onDestroy leaves this loader running so the write can
            // finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }



    /**
     * Updates the field and the stored copy together, keeping what this instance broadcasts in
     * line with what getStatus returns.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }



    private void sendSavedBroadcast(String filename) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notificationIntent);
    }



    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_FILE,
                MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because callers run on the
                // worker thread.
                editor.commit();
            }
        }
    }



    /**
     * Always carries the current status name; the filename and playlist ID are added only when not
     * null, so receivers have to allow for either being absent.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_ERROR);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            notificationIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcaster.sendBroadcast(notificationIntent);
    }



    /**
     * Reflects the last stored status, not whether the service is actually running.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }



    /**
     * A status left as LOADING or EXPANDING by a process that died keeps this returning true until
     * another status is stored.
     */
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }



    /**
     * Null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Set here, before any onHandleIntent call, since every result is sent through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }



    @Override
    public void onDestroy() {
        // Note: if saving, let the save complete before dying
        if (status != PlaylistStatus.SAVING
                && this.loader != null
                && (loader.isPending() || loader.isRunning()))

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The expander is cancelled whenever it is pending or running; there is no exception for
        // it as there is for saving.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }



    /**
     * The <code>IntentService</code> method invoked for each <code>Intent</code>
     * request.
     * <p>
     * Broadcasts {@link #BROADCAST_PLAYLIST_LOADED} if the playlist loads,
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED} with {@link #EXTRA_STATUS} and
     * the filename in field {@link #EXTRA_FILENAME} if it does not, and
     * {@link #BROADCAST_ERROR} with <code>EXTRA_STATUS</code> on errors or
     * cancellation.
     * <p>
     * When expanding broadcasts {@link #BROADCAST_PLAYLIST_EXPANDED} with the
     * expanded playlist's ID in field {@link #EXTRA_PLAYLIST_ID}.
     * <p>
     * When saving broadcasts {@link #BROADCAST_PLAYLIST_SAVED} with the
     * filename in field {@link #EXTRA_FILENAME}.
     *
     * @param intent <code>Intent</code> from <code>startService</code> or
     *            <code>startIntentService</code>. It includes an "action"
     *            keyword, which this instance checks to determine what to do. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent is ignored and no status is changed.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before any work, so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                Playlist result = null;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                long maxAgeMilliSecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && ! "".equals(filename)) {
                    // If a cancel already arrived, the file is not opened.
                    result = cancelled ? null : loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked before the result, so a cancel reported by any source wins even when
                    // a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (result != null) {
                        if (result != null) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            notificationIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(result);
                            notificationIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    result.id);
                            broadcaster.sendBroadcast(notificationIntent);
                        }
                    }
                    else {
                        // Reached on STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or when
                        // a cancelled loader left the earlier status; EXTRA_STATUS reports
                        // whichever is stored.
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        notificationIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notificationIntent);
                    }
                }
                else {
                    // An empty or missing filename is treated as a load error without opening
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean save = false;
                Playlist expandedPlaylist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistID = null;

                if (currentPlaylist != null) {
                    playlistID = currentPlaylist.id;

                    // Each resource ID defaults to 0 when absent; all four must name string array
                    // resources for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (! "".equals(filename))
                        save = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before expanding; the current playlist stays as it was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is given the current playlist's ID and title, and its
                            // metadata is copied, so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.title);

                            String[] files = resources.getStringArray(
                                    filesResId);
                            String[] titles = resources.getStringArray(
                                    titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                            expander.nameDictionary =
                                    currentPlaylist.nameDictionary;
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.artworkUrl = currentPlaylist.artworkUrl;
                            expandedPlaylist = expander.addTracks(files,
                                    titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // Expander cancellation takes priority over any playlist it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService is told and before the broadcast
                        // goes out.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist; the current playlist is
                        // replaced by it below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            notificationIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(notificationIntent);
                        }

                        // Saving comes after the expanded broadcast, and its SAVING, SAVED or
                        // ERROR_SAVING status replaces EXPANDED in storage.
                        if (save) {
                            savePlaylist(expandedPlaylist,
                                    intent.getStringExtra(EXTRA_FILENAME));
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    }
                }
                else {
                    // With no current playlist there is no ID to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again before writing, or ERROR_SAVING if there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }



    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as each Intent arrives, before it is queued, so a cancel can
        // reach work already running; stopSelf also leads to onDestroy, which cancels again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        // A cancel Intent is passed on as well and reaches onHandleIntent, where it matches no
        // action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
