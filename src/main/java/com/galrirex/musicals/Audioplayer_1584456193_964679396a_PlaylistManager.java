/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while onStartCommand catches a stop request on the main thread and marks the work in progress as
 * cancelled. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static status helpers can report progress from any context without a service instance.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. The
 * loaded or expanded playlist is kept in a static field that the expand and save actions read.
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

public class Audioplayer_1584456193_964679396a_PlaylistManager extends IntentService {
    // action names
    public static String getActionPrefix() {
        return "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.";
    }
    private static final String ACTION_LOAD_PLAYLIST = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.action.EXPAND";
    private static final String ACTION_STOP = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.action.CANCEL";
    // extra names
    private static final String EXTRA_FILENAME = "com.galrirex.musicals.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrirex.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrirex.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.galrirex.musicals.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.galrirex.musicals.PlaylistManager.extra.STATUS";
    // broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager.broadcast.ERROR";
    private static final String PREF_KEY_PREFIX = "com.galrirex.musicals.Audioplayer_1584456193_964679396a.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent), hence volatile; the error and not-loaded broadcasts send its name, so it
     * must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds whichever loader ran last, either the reader from loadPlaylist or the writer from
     * savePlaylist, so a stop or destroy may mark either one cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a stop request; the load and expand branches check it before starting and again
     * after their work returns.
     */
    private volatile boolean cancelled;
    
    /**
     * Process-wide rather than per service instance; written by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Audioplayer_1584456193_964679396a_PlaylistManager.ACTION_LOAD_PLAYLIST, null, ctx, Audioplayer_1584456193_964679396a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is read.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584456193_964679396a_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
    	boolean expanding = false;
    	
    	PlaylistStatus status = readStatus(context);
    	if (status==PlaylistStatus.EXPANDING) {
    	    expanding = true;
    	}
        
        return expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        
        PlaylistStatus status = readStatus(context);
        if (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        
        return savingOrExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        
        PlaylistStatus status = readStatus(context);
        if (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        
        return loadingOrExpanding;
    }
    
    /**
     * Parses the enum name written by putStatus; with no stored key it returns UNKNOWN, so callers
     * see UNKNOWN until the first setStatus runs.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    public Audioplayer_1584456193_964679396a_PlaylistManager() {
        super(Audioplayer_1584456193_964679396a_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the write in savePlaylist is not flagged; a pending
        // or running load is flagged through its state field.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander!=null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a stop takes effect while
        // onHandleIntent is still busy with earlier work instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_STOP.equals(action)) {
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Stop intents are still queued to the worker, where onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 1000*60*60*24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));

                if (fileName!=null && !"".equals(fileName)) {
                    // When a stop has already come, loading is skipped and playlist stays null.
                    final Playlist playlist = cancelled ? null : loadPlaylist(fileName, maxAge);
                    
                    // A cancel that came during loading is checked once it returns. A cancelled load
                    // reports an error even if a playlist was read.
                    if (!cancelled && 
                        (loader==null || !loader.isCancelled()) && 
                        (expander==null || !expander.isCancelled())) {
                        // loaded if it hasn't been cancelled
                        if (playlist!=null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                            // cancelled before completing
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
                    }
                } else {
                    // no file name from the intent
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // fileName may be null here, in which case the error broadcast carries no file
                    // name extra.
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist that an earlier load or expand stored in
                // currentPlaylist.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist!=null) {
                    final String playlistId = playlist.id;
                    // Each id names a string array resource; the four arrays are read below and
                    // passed together to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a name that is not empty; a null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(fileName)  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist outPlaylist = null;
                    if (!cancelled) {
                        if (playlist!=null) {
                            Resources res = getResources();
                            if (res!=null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, 
                                        playlist.title);
                                if (expander!=null) {
                                    final String files[] = res.getStringArray(filesResId);
                                    final String titles[] = res.getStringArray(titlesResId);
                                    final String descriptions[] = res.getStringArray(descriptionsResId);
                                    final String types[] = res.getStringArray(trackTypesResId);
                                    // Album, artist, genre and label are copied from the current
                                    // playlist so the expanded playlist keeps them.
                                    expander.album = playlist.album;
                                    expander.artist = playlist.artist;
                                    expander.genre = playlist.genre;
                                    expander.label = playlist.label;
                                    outPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Returning here skips the result checks below, since no expander was
                        // built.
                        return;
                    }
                    // A stop that arrived during addTracks or build is caught here, and the built
                    // playlist is dropped even though it exists.
                    if (expander!=null && expander.isCancelled()) {
                        // cancelled 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the new playlist before any receiver hears of it.
                        AudioService.onPlaylistExpanded(outPlaylist);
                        if (outPlaylist!=null) {
                            broadcastPlaylistExpanded(outPlaylist);
                        }
                        if (saveAfter) {
                            // Status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(outPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // playlist not found
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is stored, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_STOP.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and is within
     * maxAgeInMilliSeconds. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or LOADING if it was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSeconds) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // now is read before the file is opened, so time spent in open is not counted in
                // the age.
                final long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isInvalid()) {
                    final long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a file stamped two hours earlier gives age
                    // 7,200,000, which is fresh; a stamp in the future gives a negative age, which
                    // counts as stale unless maxAge is 0 or below.
                    if (maxAgeInMilliSeconds<=0 || (age>=0 && age<=maxAgeInMilliSeconds) ) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // push the playlist direct to the service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        //stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isInvalid()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first to give
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        
        if (playlist!=null && fileName!=null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the loader field so a stop during the write can reach it;
            // onDestroy skips it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader!=null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    saved = true;
                } catch (IOException e) {
                        e.printStackTrace();
                }
            }
        }
        
        // Covers a null playlist, a null or empty name and a failed write alike, all reported as
        // ERROR_SAVING.
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {

        if (playlist!=null) {
            Intent loadedIntent = new Intent();
            String action = BROADCAST_PLAYLIST_LOADED;
            loadedIntent.setAction(action);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // LocalBroadcastManager delivers only to receivers inside this app's process.
            broadcaster.sendBroadcast(loadedIntent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent notLoadedIntent = new Intent();
        String action = BROADCAST_PLAYLIST_NOT_LOADED;
        notLoadedIntent.setAction(action);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name, for example STALE, NOT_FOUND or ERROR_LOADING, tells receivers why
        // nothing was loaded.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(notLoadedIntent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist!=null) {
            Intent expandedIntent = new Intent();
            String action = BROADCAST_PLAYLIST_EXPANDED;
            expandedIntent.setAction(action);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
        }
    }
    
    private void broadcastSaved(String fileName) {
       Intent savedIntent = new Intent();
        String action = BROADCAST_PLAYLIST_SAVED;
        savedIntent.setAction(action);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(savedIntent);
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        String action = BROADCAST_ERROR;
        errorIntent.setAction(action);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set the status first; its name is the only thing telling receivers which step
        // failed.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        // Extras are added only when known, so receivers must allow for either one being absent.
        if (fileName!=null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId!=null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(errorIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // Kept in memory for the broadcasts and in preferences for the static readers.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_KEY_PREFIX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs!=null) {
            editor = prefs.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus called elsewhere sees the new value
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

}
