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
 * <p/>
 * IntentService that loads, expands and saves a {@link Playlist} and reports the outcome
 * through local broadcasts.
 * <p/>
 */
public class Audioplayer_1584454800_c5342e9166_PlaylistManager extends IntentService {

    /**
     * a String prefixed to all {@link Intent} actions and broadcasts
     */
    private static final String PREFIX = "com.sampleartist.musicals.Audioplayer_1584454800_c5342e9166.PlaylistManager.";

    /**
     * name of the shared preferences that hold the status
     */
    private static final String PREFS_NAME = "com.sampleartist.musicals.Audioplayer_1584454800_c5342e9166.PlaylistManager";

    /**
     * preference key of the status
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * an {@link Intent} action for loading a playlist
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * an {@link Intent} action for expanding the current playlist
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * an {@link Intent} action for saving the current playlist
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * an {@link Intent} action to cause this service to cancel what it's doing
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * an {@link Intent} extra that provides a filename
     */
    private static final String EXTRA_FILENAME = "com.sampleartist.musicals.PlaylistManager.extra.FILENAME";

    /**
     * an {@link Intent} extra that provides a playlist status
     */
    private static final String EXTRA_STATUS = "com.sampleartist.musicals.PlaylistManager.extra.STATUS";

    /**
     * an {@link Intent} broadcast that indicates a playlist was expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * an {@link Intent} broadcast that indicates a playlist was saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * an {@link Intent} broadcast that indicates a playlist could not be loaded (an error occurred)
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * an {@link Intent} broadcast that indicates a playlist was loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * an {@link Intent} broadcast that an error occurred
     */
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * an {@link Intent} extra that provides a res ID for a track 'types' array
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleartist.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * an {@link Intent} extra that provides a res ID for a track 'titles' array
     */
    private static final String EXTRA_TITLES_RES_ID = "com.sampleartist.musicals.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * an {@link Intent} extra that provides a res ID for a track 'descriptions' array
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleartist.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * an {@link Intent} extra that provides a res ID for a track 'files' array
     */
    private static final String EXTRA_FILES_RES_ID = "com.sampleartist.musicals.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Maximum age in milliseconds of a file to load.
     * <p/>
     * Defaults to 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleartist.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The playlist (if any).
     */
    private static Playlist lastPlaylist = null;

    /**
     * An extra indicating whether or not to save the playlist after expansion
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleartist.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * an {@link Intent} extra indicating a playlist ID
     */
    private static final String EXTRA_PLAYLIST_ID = "com.sampleartist.musicals.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * status of the playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist loader/saver.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * The playlist builder (if any).
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Whether or not loading or expanding has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name is passed to IntentService, which handles intents one at a time on a single worker
     * thread.
     */
    public Audioplayer_1584454800_c5342e9166_PlaylistManager() {
        super("Audioplayer_1584454800_c5342e9166_PlaylistManager");
    }

    /**
     * @return the saved status, or {@link PlaylistStatus#UNKNOWN} if none was saved
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when the preferences or the key are absent. A stored value must be a
        // PlaylistStatus name, because valueOf throws on any other string; only putStatus writes
        // it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != settings && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return prefix for all {@link Intent} actions and broadcasts
     */
    public static final String getPrefix() {
        return PREFIX;
    }

    /**
     * @return <code>true</code> if the playlist is being loaded or expanded; <code>false</code> otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reports the last status written whether or not the
        // service is still running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if the playlist is being expanded; <code>false</code> otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if the playlist is being saved or expanded; <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so the playlist outlives a single service instance and is shared across the process.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Carries the current status name, so receivers can tell which failure occurred. Filename and
     * ID are added only when non-null.
     */
    private final void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here, before any onHandleIntent call, because every result is reported through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            Intent broadcastIntent;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Persisted before any checks, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // maximum number of milliseconds a file can be old
                // before we consider it too old to load
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails before any loader is created. A null filename
                // is then left out of the broadcast.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns null
                // unless the file was fresh.
                playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillis);

                // Checked after loading because onStartCommand sets these flags on the main thread
                // while this runs on the worker thread. A playlist loaded before the cancel is
                // discarded.
                if (cancelled || (null != playlistStore && playlistStore.isCancelled()) ||
                        (null != playlistBuilder && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null != playlist) {
                    if (null != playlist) {

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getLastPlaylist gets
                        // this playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set by loadPlaylist, such as STALE or NOT_FOUND, lets receivers
                    // tell a stale file from a missing one.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expanded playlist; null if expanding failed or was cancelled.
                Playlist playlist;

                // Expansion works on the last loaded or expanded playlist; with none, it fails at
                // once with no ID.
                Playlist oldPlaylist = lastPlaylist;
                if (null == oldPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so errors can still report the ID after the playlist variable changes.
                String playlistId = oldPlaylist.id;

                // IDs for resource arrays
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Absent extras become 0, and every ID is passed to getStringArray unchanged, so
                // callers must supply all four.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // if after expanding we need to save again
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag. A null filename with the
                // flag set still yields true, and savePlaylist then reports ERROR_SAVING.
                boolean shouldSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before expansion starts skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    playlist = null;
                    return;
                } else if (null == oldPlaylist) {
                    playlist = null;
                } else {
                    // Populate media items
                    Resources res = getResources();
                    if (null == res) {
                        playlist = null;
                    } else {
                        // Replaces any earlier builder, so onDestroy and ACTION_CANCEL act on this
                        // expansion.
                        playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (null == playlistBuilder) {
                            playlist = null;
                        } else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // COPY additional props
                            playlistBuilder.title = oldPlaylist.title;
                            // The builder constructor takes only ID and name, so the remaining
                            // display fields are copied across.
                            playlistBuilder.description = oldPlaylist.description;
                            playlistBuilder.subtitle = oldPlaylist.subtitle;
                            playlistBuilder.artworkUrl = oldPlaylist.artworkUrl;

                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // cancelled while expanding?
                if (null != playlistBuilder && playlistBuilder.isCancelled()) {
                    // A cancel during building is reported as cancelled even if build returned a
                    // playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before lastPlaylist is
                    // replaced by it below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (null != playlist) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers see the expanded playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save if requested
                    if (shouldSave) {
                        // Runs on the same worker thread after the EXPANDED broadcast, so SAVING
                        // and SAVED always follow it.
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds at this moment, whether it came from a load or
                // an expansion.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Save the playlist to a file with the given filename.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty filename reports ERROR_SAVING without creating a store.
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the store matters to onDestroy, which leaves it alone while the status is
        // SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (null == playlistStore) {
            return;
        }

        try {
            // SAVED and its broadcast happen only if save returns normally. Exceptions other than
            // IOException propagate.
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts that the playlist was saved.
     *
     * @param filename the filename that the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast an event
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Save the status.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance (broadcast extras, onDestroy); the preference serves the
        // static readers used by other components.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (null != playlistStore) {
            try {
                // Taken before loading, so the time the load takes does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                playlistStore.open(this, filename);
                if (playlistStore.isCancelled()) {
                    // cancelled
                } else if (playlistStore.isInvalid()) {
                    // failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // With the default 24 hours (86400000 ms), a file saved 10 hours ago is FRESH
                    // and one saved 25 hours ago is STALE. A negative age (a timestamp in the
                    // future) is also STALE. A maxAgeMillis of 0 or less skips the age check.
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Stops any loading or expanding that is still in progress.
     */
    @Override
    public void onDestroy() {

        // Do not stop a loader while the playlist is being saved.
        if (status != PlaylistStatus.SAVING && null != playlistStore) {
            // The loader is marked CANCELLED by setting its state directly; the builder below uses
            // cancel().
            if (playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != playlistBuilder) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
            // busy instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != playlistStore) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != playlistBuilder) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }
        // Always delegates, so IntentService still queues the intent; ACTION_CANCEL then reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an {@link #ACTION_LOAD} {@link Intent} for the given file that loads it whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584454800_c5342e9166_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, because only positive limits are applied.
        intent.putExtra(Audioplayer_1584454800_c5342e9166_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
