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

import static com.galrirex.musicals.PlaylistStatus.*;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread, reporting results through local broadcasts and
 * a status kept in shared preferences.
 */
public class Audioplayer_1584460896_a3bafd5028_PlaylistManager extends IntentService
{
	/**
	 * The key prefix is exposed through getPrefix(). It differs from EXTRA_PREFIX, which lacks the
	 * class-name segment.
	 */
	private static final String PREFIX = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.galrirex.musicals.PlaylistManager.";
	private static final String PREFS_NAME = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager";

	private static final String ACTION_LOAD = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.action.LOAD",
	        ACTION_SAVE = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.action.SAVE",
	        ACTION_EXPAND = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.action.EXPAND",
	        ACTION_CANCEL = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.action.CANCEL",
	        // Sent with the file name and playlist id once a playlist has been loaded
	        PlaylistLoadedBroadcast = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.broadcast.PLAYLIST_LOADED",
	        // Lets receiver know that the playlist was not loaded (e.g., it was stale or missing)
	        PlaylistNotLoadedBroadcast = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	        // Lets receiver know that a playlist has been saved to file
	        PlaylistSavedBroadcast = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.broadcast.PLAYLIST_SAVED",
	        ErrorBroadcast = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.broadcast.ERROR",
	        PlaylistExpandedBroadcast = "com.galrirex.musicals.Audioplayer_1584460896_a3bafd5028.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
	        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
	        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
	        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
	        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
	        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
	        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
	        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * This is static so it outlives any one service instance. Loads, expansions and
	 * setCurrentPlaylist all replace it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audioplayer_1584460896_a3bafd5028_PlaylistManager()
	{
		super(Audioplayer_1584460896_a3bafd5028_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that makes this service load the playlist stored in
	 * the given file.
	 *
	 * @see IntentService
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1584460896_a3bafd5028_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
		// defaults to one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No maximum age for playlist
		return i;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		try {
			// The time is taken before open(), so time spent opening the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			playlistFile.open(this, filename);
			if (playlistFile.isInvalid())
				setStatus(ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.isInvalid())
				return null;

			long age = now - playlistFile.timestamp;
			// A non-positive maxAgeMillisecs means no limit. A negative age (timestamp in the
			// future) is treated as stale. For example, with a 86400000 ms limit, a file
			// written 25 hours ago has age 90000000 and is STALE.
			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				setStatus(STALE);
				return null;
			}
			playlist = playlistFile.read(this);
			setStatus(FRESH);

			// AudioService is told here, before onHandleIntent checks for cancellation.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the playlist status stored in shared preferences.
	 * @param context the context in which to check service status
	 * @return the playlist status, or {@link PlaylistStatus#UNKNOWN} if
	 * no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. The static readers and setStatus share this file, so status is
		// visible without a service instance.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains("STATUS")) {
			String statusStr = settings.getString("STATUS", UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1584460896_a3bafd5028_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/** Saves the specified playlist to the specified file.
	 * If parameters are invalid or an I/O error occurs, no exception is raised,
	 * but an appropriate playlist status is set.
	 * @param playlist the playlist to save
	 * @param filename the name of the file into which the playlist will
	 *                 be persisted.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input sets ERROR_SAVING and sends an error broadcast; it never throws.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be set before writing, because onDestroy skips cancelling the loader only
		// while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		try {
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PlaylistSavedBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is on disk before the next step,
				// and readStatus from other components sees it.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// safely kill loader while it's still loading;
		// however, don't kill saver when it's saving
		if (status != SAVING && playlistFile != null &&
		        (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * 	Handle actions coming through the service's intent queue.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, playlists older than one day are rejected as stale.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillisecs);
			// loading or expanding may have been cancelled in the meantime
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
			        (expander != null && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// Notify receiver that the playlist wasn't loaded
				Intent broadcast = new Intent();
				broadcast.setAction(PlaylistNotLoadedBroadcast);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The receiver gets the status loadPlaylist left behind: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			// else, notify receiver that a playlist is ready to play
			broadcastPlaylistLoaded(filename, playlist);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The static current playlist is expanded rather than one
			// passed in with the intent.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept so that every error broadcast below can name the target playlist.
			String targetId = playlist.id;

			// Every resource id extra must be supplied. A missing one defaults to 0, and
			// getStringArray(0) throws Resources.NotFoundException.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = !"".equals(filename) &&
			        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// the service may have been cancelled before expansion started
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// carry the playlist's properties over to the expanded playlist
					expander.trackIndex = playlist.trackIndex;
					expander.repeatMode = playlist.repeatMode;
					expander.playOrder = playlist.playOrder;
					expander.trackPosition = playlist.trackPosition;
					newPlaylist = expander.addTracks(files, titles, descriptions,
					        trackTypes).build();
				}
			}
			// the expander may have been cancelled while it was running
			if (expander != null && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, targetId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				broadcastPlaylistExpanded(newPlaylist);
				// Saving runs only after the expanded broadcast, so the final stored status
				// becomes SAVED or ERROR_SAVING instead of EXPANDED.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
				return;
			}
			// Notify receiver that playlist couldn't be expanded
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, targetId);
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// Save and store playlist to a file
			setStatus(PlaylistStatus.SAVING);
			// What gets saved is the static current playlist, not anything carried in the intent.
			savePlaylist(getCurrentPlaylist(),
			        intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 *
	 * @param intent the intent for starting this service; can be null
	 *
	 * @return The return value indicates what semantics the system should
	 * use for the service's current started state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set state and shut down any threads doing background work
				cancelled = true;
				if (playlistFile != null)
					// safely kill loader while it's still loading
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued here and later reaches onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction(PlaylistLoadedBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before sending, so a receiver calling
		// getCurrentPlaylist sees the new one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction(PlaylistExpandedBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ErrorBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so callers set the status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist most recently loaded, expanded or set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Returns true if the stored status is expanding. */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	/** Returns true if the <code>PlaylistManager</code> is loading or expanding
	 * the current playlist, that is, if it's not ready for playing.
	 * @param context used for obtaining static status
	 * @return true if service is loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == LOADING || status == EXPANDING);
	}

	/** Returns true if the <code>PlaylistManager</code> is saving or
	 * expanding.
	 * @param context used for obtaining static status
	 * @return true if service is saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == SAVING || status == EXPANDING);
	}
}
