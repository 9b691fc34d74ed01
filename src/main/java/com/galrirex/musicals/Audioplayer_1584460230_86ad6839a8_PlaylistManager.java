/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast whose action is the action prefix plus a suffix. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE. Every step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can poll progress through readStatus and
 * the is… helpers. The result is kept in a static field shared by all instances, and EXPAND and
 * SAVE work on whatever playlist was last stored there by LOAD, EXPAND or setLoadedPlaylist.
 * CANCEL is acted on in onStartCommand on the calling thread, where it sets a flag and marks the
 * current loader and expander.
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

public class Audioplayer_1584460230_86ad6839a8_PlaylistManager extends IntentService
{
    /**
     * Holds the loader of the latest load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name so receivers can tell which stage ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this class, so every LOAD or EXPAND handled afterwards by
     * the same instance ends as cancelled. SAVE does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any one service instance for as long as the process lives,
     * and the worker thread and callers of getLoadedPlaylist share it.
     */
    private static Playlist loadedPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Sends the ERROR action carrying the current status. File name and playlist id are added only
     * when non-null, so receivers must treat a missing extra as unknown.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1584460230_86ad6839a8_PlaylistManager.getActionPrefix() + PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; readStatus from another component
     * sees only the persisted one.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(PLAYLIST_MANAGER_PREFS_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk by the time setStatus
                // returns to the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, not the field, so a LOADING or EXPANDING value left behind by
     * work that never finished still counts here; nothing in this class resets it on start.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
     * would fall back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584460230_86ad6839a8_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is writing rather than reading, so it is not marked cancelled.
        // Only a pending or running read or expansion is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These suffixes are appended to the action prefix; receivers must register for prefix plus
     * suffix.
     */
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.example.musicals.Audioplayer_1584460230_86ad6839a8.PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.example.musicals.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.example.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.example.musicals.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.example.musicals.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.example.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.example.musicals.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.example.musicals.PlaylistManager.extra.PLAYLIST_ID";
    static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.example.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.example.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_PREFS_NAME;
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "broadcast.ERROR";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the product fits in an int before the cast.
     */
    private static final long PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLISECS = (long) (24 * 60 * 60 * 1000);

    public Audioplayer_1584460230_86ad6839a8_PlaylistManager()
    {
        super("Audioplayer_1584460230_86ad6839a8_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL must be handled here because onHandleIntent takes queued intents one at a
            // time, so a CANCEL queued behind a long load would only be seen after that load
            // ended.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel
     * the status is left unchanged for the caller to handle; a failure gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        try
        {
            // The time is taken before opening, so age is measured from when loading began.
            final long now = System.currentTimeMillis();
            loader.open(this, fileName);
            if (!loader.isCancelled() && !loader.isInvalid())
            {
                // Age is compared against the maximum age. For example, with a maximum of
                // 86,400,000 ms, a file stamped 90,000,000 ms ago becomes STALE. A timestamp in
                // the future gives a negative age and is also STALE unless the maximum is
                // non-positive.
                long age = now - loader.timestamp;
                // a non-positive maximum age accepts a playlist of any age
                if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
                {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.isInvalid())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Public so receivers outside the package can build the full broadcast action names.
     */
    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or a null or empty name fails at once without creating a loader.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so onStartCommand can reach it; onDestroy leaves it alone
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try
            {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1584460230_86ad6839a8_PlaylistManager.getActionPrefix() + PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding is
                // true from the start of handling.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // When the extra is absent, files older than one day count as stale.
                final long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    final Playlist playlist = cancelled ? null : loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // mid-load wins even if a playlist was read.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist == null)
                    {
                        // The status carried here is whatever loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers know why nothing was loaded.
                        Intent retval = new Intent();
                        retval.setAction(Audioplayer_1584460230_86ad6839a8_PlaylistManager.getActionPrefix() + PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        retval.addCategory(Intent.CATEGORY_DEFAULT);
                        retval.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        retval.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(retval);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent retval = new Intent();
                            retval.setAction(Audioplayer_1584460230_86ad6839a8_PlaylistManager.getActionPrefix() + PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            retval.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting, so a receiver that calls
                            // getLoadedPlaylist on receipt finds it.
                            Audioplayer_1584460230_86ad6839a8_PlaylistManager.setLoadedPlaylist(playlist);
                            retval.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                            retval.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(retval);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                int filesId;
                int titlesId;
                int descriptionsId;
                int trackTypesId;
                boolean saveAfterExpanding = false;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shallow playlist kept in the static field. If none is
                // there, it ends with ERROR_EXPANDING and no id.
                Playlist shallow = Audioplayer_1584460230_86ad6839a8_PlaylistManager.getLoadedPlaylist();
                if (shallow != null)
                {
                    String playlistId = shallow.id;
                    filesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A null file name passes the empty check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(expandedFileName) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shallow.id);
                        return;
                    }
                    else if (shallow != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The expander is published in the field before the arrays are read
                            // and built, so a CANCEL arriving during the build can reach it.
                            expander = new Playlist.PlaylistExpander(shallow.id, shallow.title);
                            String[] paths = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Metadata is copied from the shallow playlist; only the tracks come
                            // from the resource arrays.
                            expander.description = shallow.description;
                            expander.artworkUrl = shallow.artworkUrl;
                            expander.author = shallow.author;
                            expander.version = shallow.version;
                            playlist = expander.addTracks(paths, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that landed during the build is checked before the result is used,
                    // so a cancelled expansion is never stored or broadcast.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: notify AudioService, replace the static playlist,
                        // broadcast EXPANDED, then optionally save. The status therefore goes
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent retval = new Intent();
                            retval.setAction(Audioplayer_1584460230_86ad6839a8_PlaylistManager.getActionPrefix() + PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            retval.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1584460230_86ad6839a8_PlaylistManager.setLoadedPlaylist(playlist);
                            retval.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(retval);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, expandedFileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes the static playlist; if none is stored, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audioplayer_1584460230_86ad6839a8_PlaylistManager.getLoadedPlaylist();
                String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // nothing to do - we already cancelled on the start command
            }
        }
    }

    /**
     * This runs at class initialisation, so the preferences name is set before any status is read
     * or stored.
     */
    static
    {
        // the preferences file is named after the action prefix without its trailing dot
        PLAYLIST_MANAGER_PREFS_NAME = PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1);
    }
}
