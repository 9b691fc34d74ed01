/*
 * Runs playlist load, expand and save jobs as a background IntentService, choosing the job by the
 * action on each queued intent, and reports outcomes as local broadcasts. Progress goes through
 * setStatus, which keeps the status in a volatile field for broadcast extras and also writes it to
 * private SharedPreferences so the static status helpers can read it without a service instance. A
 * loaded or expanded playlist is kept in a static field shared with getPlaylist and setPlaylist,
 * and it is stored before the matching broadcast goes out. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which sets flags and cancels the current loader or expander
 * that the worker thread checks between steps.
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

public class Audioplayer_1584455903_92a4f1d92a_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private static final String BASE_NAME = "com.example.musicals.Audioplayer_1584455903_92a4f1d92a.PlaylistManager";
    /**
     * 86400000 ms is 24 hours; it is used only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This flag is only ever set to true, so once a CANCEL arrives every later job on this
     * instance takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * The field is static, so the playlist outlives this service instance and other components can
     * reach it through getPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Reads the last status written by setStatus, and returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public Audioplayer_1584455903_92a4f1d92a_PlaylistManager() {
        super(Audioplayer_1584455903_92a4f1d92a_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs jobs one at a time, so a CANCEL queued behind a running job would
        // only be seen after that job ends; handling it here reaches the running job at once.
        if (null != intent && (BASE_NAME + ".action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (null != this.loader) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and it reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if ((BASE_NAME + ".action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.musicals.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.example.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DEFAULT_MAX_AGE_MILLISECS);
                if (null != filename && !"".equals(filename)) {
                    // If a cancel came before this job started, the file is not opened at all and
                    // p stays null.
                    final Playlist p = cancelled ? null : loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the read wins even if p was read: the result is
                    // dropped and CANCELLED_LOADING is broadcast instead.
                    if (!this.cancelled && (null == this.loader || !this.loader.isCancelled())
                            && (null == this.expander || !this.expander.isCancelled())) {
                        if (null != p) {
                            if (null != p) {
                                Intent i = new Intent();
                                i.setAction(BASE_NAME + ".broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before sending, so a receiver that calls
                                // getPlaylist sees the new playlist.
                                loadedPlaylist = p;
                                i.putExtra("com.example.musicals.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.example.musicals.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // With no cancel but no playlist, the status left by loadPlaylist,
                            // such as STALE or NOT_FOUND, goes out as the reason.
                            Intent i = new Intent();
                            i.setAction(BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.example.musicals.PlaylistManager.extra.STATUS", this.status.name());
                            i.putExtra("com.example.musicals.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once without opening any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((BASE_NAME + ".action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once, so the whole job works on one playlist even if
                // setPlaylist replaces the static field meanwhile.
                final Playlist currentPlaylist = loadedPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                if (null != currentPlaylist) {
                    playlistId = currentPlaylist.id;
                    // These are resource IDs of the string arrays passed to addTracks as files,
                    // titles, descriptions and genres; each defaults to 0 when its extra is
                    // absent.
                    final int filesResId = intent.getIntExtra("com.example.musicals.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.musicals.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.example.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int genresResId = intent.getIntExtra(
                            "com.example.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.example.musicals.PlaylistManager.extra.FILENAME");

                    // The save flag is read only when the filename is not empty; a null filename
                    // still passes this check and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfter = false;
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(
                                "com.example.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (null != currentPlaylist) {
                            final Resources res = getResources();
                            if (null != res) {
                                // The expander is assigned to the field before tracks are added,
                                // so a CANCEL handled in onStartCommand can reach it while it
                                // works.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (null != this.expander) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] genres = res.getStringArray(genresResId);
                                    // The current playlist's description, author, artwork and
                                    // category carry over to the new one, so only the track list
                                    // changes.
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.artworkUrl = currentPlaylist.artworkUrl;
                                    this.expander.category = currentPlaylist.category;
                                    newPlaylist = this.expander.addTracks(files, titles, descriptions, genres).build();
                                }
                            }
                        }
                    }
                    // This is checked after build because the main thread can cancel the expander
                    // mid-way; a built playlist is then discarded.
                    if (null != this.expander && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (null != newPlaylist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, and the static playlist is replaced
                            // before receivers hear of the expansion.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (null != newPlaylist) {
                                Intent i = new Intent();
                                i.setAction(BASE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = newPlaylist;
                                i.putExtra("com.example.musicals.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // Saving runs after publishing, so the final stored status becomes
                            // SAVED or ERROR_SAVING rather than EXPANDED.
                            if (saveAfter) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no loaded playlist to expand, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((BASE_NAME + ".action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.example.musicals.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is currently stored; savePlaylist reports ERROR_SAVING
                // if there is none.
                savePlaylist(loadedPlaylist, filename);
            } else if ((BASE_NAME + ".action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the writer, so it is left alone and the write can finish;
        // otherwise a pending or running load is marked cancelled.
        if (!(PlaylistStatus.SAVING == this.status) && null != this.loader) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != this.expander && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This reads the persisted status, so any component can call it; a status left by an instance
     * that stopped mid-job stays until setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper c) {
        return PlaylistStatus.EXPANDING == getStatus(c);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Builds an explicit intent to this service; a max age of 0 makes loadPlaylist accept the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent ret = new Intent(BASE_NAME + ".action.LOAD", null, context,
                Audioplayer_1584455903_92a4f1d92a_PlaylistManager.class);
        ret.putExtra("com.example.musicals.PlaylistManager.extra.FILENAME", filename);
        ret.putExtra("com.example.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return ret;
    }

    /**
     * Both action and broadcast names start with this prefix, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return BASE_NAME + ".";
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    static void setPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * The field feeds the STATUS extra of later broadcasts, while the stored copy serves the
     * static status readers.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        storeStatus("STATUS", s);
    }

    private void storeStatus(String key, PlaylistStatus s) {
        final SharedPreferences prefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString(key, s.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it in the job paths.
                edit.commit();
            }
        }
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
        // carrying the filename.
        if (null == p || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writer is kept in the same loader field that onStartCommand marks cancelled on
            // CANCEL.
            this.loader = new Playlist.PlaylistLoader(p);
            if (null == this.loader) {
                return;
            }
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                // Any write failure ends in ERROR_SAVING, with the filename in the error
                // broadcast.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String fname) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BASE_NAME + ".broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.musicals.PlaylistManager.extra.FILENAME", fname);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns a playlist only when the file opens, is neither cancelled nor invalid, and passes
     * the age check; every other outcome returns null after setting the status that explains it.
     */
    private Playlist loadPlaylist(String filename, long age) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist ret = null;
        if (null != this.loader) {
            try {
                // The time is taken before open, so time spent opening is not counted in the
                // file's age.
                final long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancelled open leaves the status at LOADING; only an invalid file becomes
                // ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.isInvalid()) {
                    // nothing to read
                    if (this.loader.isInvalid()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long latest = this.loader.timestamp;
                    // Example: with now 90000000, timestamp 5000000 and the default age 86400000,
                    // check is 85000000, which fits, so the status is FRESH. A timestamp later
                    // than now gives a negative check and is STALE unless age is 0 or less.
                    final long check = now - latest;
                    // a non-positive maximum age accepts playlists of any age
                    if (age <= 0 || (check >= 0 && check <= age)) {
                        // The read result is passed to AudioService before it is returned.
                        ret = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * STATUS always carries the current status; filename and id are added only when non-null, so
     * receivers can tell which are absent.
     */
    private void broadcastError(String fname, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BASE_NAME + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.musicals.PlaylistManager.extra.STATUS", this.status.name());
        if (null != fname) {
            broadcast.putExtra("com.example.musicals.PlaylistManager.extra.FILENAME", fname);
        }
        if (null != id) {
            broadcast.putExtra("com.example.musicals.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
