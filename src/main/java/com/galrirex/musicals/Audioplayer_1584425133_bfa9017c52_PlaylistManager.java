/*
 * A background service that loads, expands and saves one playlist, kept in a static field, and
 * reports each outcome through local broadcasts. Requests run one at a time on the service's
 * worker thread. LOAD opens a file through a loader and checks its age. EXPAND builds a new
 * playlist from the current one plus four string-array resources. SAVE writes the current playlist
 * to a file. Each status change goes both to a volatile field and to shared preferences, so static
 * helpers can read progress from any context, while CANCEL is intercepted in onStartCommand before
 * it is queued.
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

public class Audioplayer_1584425133_bfa9017c52_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; the broadcast methods read it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Assigned by both loadPlaylist and savePlaylist, so it refers to whichever of them ran last;
	 * onDestroy and the cancel helpers act on that instance.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set, later LOAD and EXPAND requests handled by the same instance report cancellation
	 * instead of working.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives the service instance, which stops once its queue drains; it
	 * is replaced on a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public static final String SHARED_PREFS_FILE_NAME = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager";

	public static final String ACTION_LOAD = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrirex.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.galrirex.musicals.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.galrirex.musicals.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.galrirex.musicals.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrirex.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An explicit 0 turns the staleness check off, overriding the one-day default that
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584425133_bfa9017c52_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// 0 = no age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getPrefix() {
		return "com.galrirex.musicals.Audioplayer_1584425133_bfa9017c52.PlaylistManager."; 
	}
	
	/**
	 * The name passed to super names the worker thread.
	 */
	public Audioplayer_1584425133_bfa9017c52_PlaylistManager() {
		super("Audioplayer_1584425133_bfa9017c52_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left untouched, so a write in progress is not marked
		// cancelled by teardown.
		if (this.status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isPending() || storage.isRunning())) {
				cancelLoader();
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// default = number of milliseconds in 1 day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading entirely and ends in ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					// loadPlaylist sets its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING),
					// which the branches below pass on.
					playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillis);

					// The expander field is checked as well, so a cancelled expander left from an
					// earlier request also turns this load into a cancellation.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						// operation was cancelled

						this.setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The not-loaded broadcast carries the status left by loadPlaylist, for
						// example STALE or NOT_FOUND, so receivers can tell why nothing was
						// loaded.
						broadcastNotLoaded(filename, playlist);
					}
				} else {
					// filename not passed in intent

					this.setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = currentPlaylist;

				String playlistId = null;

				this.setStatus(PlaylistStatus.EXPANDING);

				if (playlist != null) {
					playlistId = playlist.id;

					// A missing extra leaves 0, which is not a valid resource id, so the
					// getStringArray call below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving needs both the flag and a filename other than the empty string; a
					// null filename passes this test and is rejected later by savePlaylist with
					// ERROR_SAVING.
					boolean saveAfter = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					if (cancelled) {
						// operation was cancelled

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();

						if (res != null) {
							// The expander is seeded with the current id and title, and the
							// metadata is copied below, so the built playlist keeps its identity
							// and only gains tracks.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);


							expander.description = playlist.description;
							expander.artworkUrl = playlist.artworkUrl;
							expander.author = playlist.author;
							expander.category = playlist.category;

							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					if ((expander != null && expander.isCancelled())) {
						// operation was cancelled

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the new playlist before the broadcast, which in
						// turn replaces currentPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);

						broadcastPlaylistExpanded(newPlaylist);

						if (saveAfter) {
							// The save runs after the broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				} else {
					// playlist not set

					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or a missing filename is handled inside savePlaylist as
				// ERROR_SAVING plus an error broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// no-op
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
	 * load or expand is still running on the worker; the CANCEL intent is still queued and then
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				cancelLoader();
				cancelExpander();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no service
	 * instance and report the last status written by any run.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		final PlaylistStatus status = getStatus(activity);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getPlaylist() {
          return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A missing key yields UNKNOWN; a stored string that is not a PlaylistStatus name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();

		try {
			// The time is taken before open, so the time spent opening the file does not count
			// toward the file's age.
			long currentTime = System.currentTimeMillis(); // unix timestamp in milliseconds

			storage.open(this, filename);

			if (storage.isCancelled() || storage.isInvalid()) {
				playlist = null; // loader was cancelled or load failed
				if (storage.isInvalid()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				long age = currentTime - storage.timestamp;

				// With maxAgeMillis 86400000 and a file written 90000000 ms ago, age exceeds the
				// limit and the result is STALE; a timestamp in the future gives a negative age
				// and is stale too; maxAgeMillis 0 skips the check.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					// playlist file is stale

					playlist = null;
					this.setStatus(PlaylistStatus.STALE);
				} else {
					// ok to proceed

					playlist = storage.read(this);

					this.setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException and is caught first, so a missing
			// file gets NOT_FOUND instead of ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();

			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// The new loader wraps the playlist and replaces whatever loader the field held before.
		storage = new Playlist.PlaylistLoader(playlist);

		if (storage == null) return;

		boolean ok = true;

		try {
			storage.write(this, filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();

			ok = false;
		}

		if (ok) {
			this.setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Cancellation only sets the loader's state; it takes effect where the loader's own code
	 * checks that state.
	 */
	private void cancelStorage() {
		if (storage != null) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	private void cancelLoader() {
		cancelStorage();
	}

	private void cancelExpander() {
		if (expander != null) {
			expander.cancel();
		}
	}

	/**
	 * Each change is written to preferences at once, so getStatus called from another context sees
	 * it straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		writeStatus("STATUS", status);
	}

	// broadcast methods

	private void broadcastPlaylistSaved(String filename) {
		Intent bcastIntent = new Intent();

		bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(bcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent bcastIntent = new Intent();

		bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The playlist becomes current before the broadcast is sent, so receivers can call
		// getPlaylist as soon as it arrives; playlist must be non-null because its id is read
		// below.
		setPlaylist(playlist);

		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(bcastIntent);
	}

	private void broadcastNotLoaded(String filename, Playlist playlist) {
		Intent bcastIntent = new Intent();

		bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name lets receivers tell a stale file from a missing or unreadable one.
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		bcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(bcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent bcastIntent = new Intent();

		bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// As with loading, the expanded playlist is made current before receivers are notified.
		setPlaylist(playlist);

		bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Always carries the current status; the filename and playlist id are added only when
	 * non-null, so receivers must check that they are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();

		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(bcastIntent);
	}

	// SharedPreferences helper methods

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());

				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread or in lifecycle callbacks.
				editor.commit();
			}
		}
	}
}
