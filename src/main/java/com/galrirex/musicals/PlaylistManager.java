/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action,
 * delegates to loadPlaylist or savePlaylist, and keeps the static currentPlaylist: a load sets it,
 * an expand reads and replaces it, and a save writes it out. Status changes go through setStatus,
 * which also persists them to private SharedPreferences so static helpers can read the status from
 * other components. A CANCEL intent takes effect in onStartCommand, before queuing, by flagging
 * the service and cancelling the active loader or expander.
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

public class PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "example.musicals.Audioplayer_1584457346_3145e9a9e7.PlaylistManager.";
	
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "example.musicals.PlaylistManager.extra.";

	// actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	// keys for information sent via intent
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * SharedPreferences file used by both putStatus and readStatus; the status is stored under
	 * STATUS as an enum constant name.
	 */
	private static final String PLAYLIST_MANAGER_NAME = "example.musicals.Audioplayer_1584457346_3145e9a9e7.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_PREF_KEY = "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; broadcastError and the NOT_LOADED broadcast send its name, so they must
     * follow setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist;
     * within this class only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Volatile because onStartCommand and onDestroy cancel them from the main thread; each load
	 * and each save replaces playlistLoader, so a cancel reaches whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
	    super("Audioplayer_1584457346_3145e9a9e7_PlaylistManager");
	}

    /**
     * A max age of zero turns off the staleness check; an intent without the extra would use one
     * day (86400000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null if the load is cancelled, invalid, stale, not found or fails with an I/O error.
     * A cancelled load leaves the status unchanged; an invalid file gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = null;
        try {
            // Taken before open, so the time open takes does not count toward the age.
            long startTime = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if ((! playlistLoader.isCancelled())
                    && (! playlistLoader.isInvalid())) {
                long ageMillis = startTime - playlistLoader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                // startTime, the age exceeds the limit and gives STALE; a timestamp after
                // startTime gives a negative age and is stale too.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) { // zero means max age = infinity
                    errorStatus = PlaylistStatus.STALE;
                } else {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it can learn of a playlist that is then reported as cancelled and never
                    // becomes currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.isInvalid()) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        } catch (FileNotFoundException fnfe) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Written once after the try, so NOT_FOUND and I/O failures share one path.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * With no stored value this gives UNKNOWN; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null)
                && prefs.contains(PLAYLIST_MANAGER_STATUS_PREF_KEY)) {
            String statusName = prefs.getString(
                    PLAYLIST_MANAGER_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	/**
	 * These checks read the persisted value rather than the field, so any component with a context
	 * can use them even when no instance is running.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
	    PlaylistStatus status = readStatus(wrapper);
	    return (status == PlaylistStatus.EXPANDING);
	}

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so a write in progress is not cut
        // off; otherwise a running or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                    (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread one intent at a time, so actions never overlap; each sets its
		// in-progress status first so the static checks report it while it runs.
		if (intent != null) {
		    final String action = intent.getAction();
		    
		    if (ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
	            Playlist playlist = null;
	            // A null or empty filename fails at once with ERROR_LOADING, before any loader is
	            // created.
	            if ((filename != null) && (! "".equals(filename))) {
	                playlist = this.cancelled ? null : this.loadPlaylist(filename, maxAgeMillis);
                } else {
		            setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
	                return;
	            }
	            // Checked after loading because onStartCommand can flag a cancel at any moment
	            // during it.
	            if (this.cancelled
	                    || ((this.playlistLoader != null) && this.playlistLoader.isCancelled())
	                    || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
	            } else {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
	            }
		    } else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        // With no current playlist the request fails with ERROR_EXPANDING and a broadcast
		        // without a playlist id.
		        Playlist playlist = currentPlaylist;
		        String playlistId = null;
		        if (playlist != null) {
		            playlistId = playlist.id;
	                Playlist expandedPlaylist = null;
                    // The four extras name string-array resources handed together to addTracks; a
                    // missing extra gives id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save is attempted and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Seeded with the current playlist's id, title, metadata and tracks
                            // before the resource tracks are added and the result is built.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.artworkUrl = playlist.artworkUrl;
                            this.playlistExpander.author = playlist.author;
                            this.playlistExpander.tracks = playlist.tracks;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during addTracks or build wins even if a playlist was built.
                    if ((this.playlistExpander != null) &&
                            this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: status, AudioService, shared playlist, broadcast, then the
                        // optional save, whose own status and broadcast follow EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
		        } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
		        }
		    } else if (ACTION_SAVE.equals(action)) {
		        // savePlaylist sets SAVING again; it writes currentPlaylist as it stands when the
		        // intent is handled, not when it was sent.
		        setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    } else if (ACTION_CANCEL.equals(action)) {
		    }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as the intent arrives, so the cancel reaches work already busy
	    // on the worker thread; the loader is stopped by setting its state, the expander through
	    // cancel.
	    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
	        this.cancelled = true;
	        if (playlistLoader != null)
    	        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    if (playlistExpander != null)
    	        playlistExpander.cancel();
	        // Asks the system to stop the service, whose onDestroy then cancels remaining work;
	        // super still queues the CANCEL intent.
	        stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) &&
                (filename != null) &&
                (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader makes onDestroy's SAVING check and a CANCEL apply to this
            // writer.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning skips the failure path below, which an IOException falls through to.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Field and preferences change together so the instance and the static readers agree.
        putStatus(PLAYLIST_MANAGER_STATUS_PREF_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first; filename and id are
     * added only when known, as with expand errors that carry just the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }
    
}
