/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, can reject it as too old, and keeps the result in a static field. Later
 * expand and save requests work on that field; an expand builds a larger playlist from four
 * string-array resources through Playlist.PlaylistExpander and can save it. Every status change is
 * committed to private shared preferences, so the static query helpers report progress without a
 * service reference. Cancel requests are caught in onStartCommand on the main thread, so they
 * reach a running loader or expander at once.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584454982_8c520c6372_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, which runs before any onHandleIntent call; every broadcast in this class
	 * goes through it, so only receivers in this app's process get them.
	 */
	private LocalBroadcastManager
		broadcastManager;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; error and not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;

    /** Handle on the currently loading or saving {@link Playlist.PlaylistLoader} instance (if any), for canceling. */

    private volatile Playlist.PlaylistLoader
        loader;

    /**
     * Lets onStartCommand and onDestroy cancel a running expansion from the main thread; the field
     * keeps the last expander, so if that one was cancelled, a later load also ends as
     * CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander
        expander;

    /** The currently loaded (and perhaps expanded) playlist, as set by {@link #onHandleIntent(Intent)}. */

    private static Playlist
        loadedPlaylist;

	/**
	 * Set only by a cancel request and cleared nowhere in this class, so once true, every later
	 * load or expand handled by this instance takes its cancelled branch.
	 */
	private volatile boolean
		cancelled;

	// Actions for onHandleIntent().

	private static final String
		ACTION_LOAD = "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.action.LOAD";

	private static final String
		ACTION_EXPAND = "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.action.EXPAND";

	private static final String
		ACTION_SAVE = "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.action.SAVE";

	private static final String
		ACTION_CANCEL = "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.action.CANCEL";

	// Broadcasts sent when load, expand & save operations complete or fail.

	private static final String
		BROADCAST_PLAYLIST_LOADED = "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String
		BROADCAST_PLAYLIST_EXPANDED = "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String
		BROADCAST_PLAYLIST_NOT_LOADED = "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String
		BROADCAST_PLAYLIST_SAVED = "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String
		BROADCAST_ERROR = "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.broadcast.ERROR";

	// Extras read from the incoming intents and put into the outgoing broadcasts.

	private static final String
		EXTRA_FILENAME = "com.example.musicals.PlaylistManager.extra.FILENAME";

	public static final String
		EXTRA_PLAYLIST_ID = "com.example.musicals.PlaylistManager.extra.PLAYLIST_ID";

	static final String
		EXTRA_MAX_AGE_MILLISECS = "com.example.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String
		EXTRA_STATUS = "com.example.musicals.PlaylistManager.extra.STATUS";

	public static final String
		EXTRA_FILES_RES_ID = "com.example.musicals.PlaylistManager.extra.FILES_RES_ID";

	public static final String
		EXTRA_TITLES_RES_ID = "com.example.musicals.PlaylistManager.extra.TITLES_RES_ID";

	public static final String
		EXTRA_DESCRIPTIONS_RES_ID = "com.example.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String
		EXTRA_TRACK_TYPES_RES_ID = "com.example.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String
	    EXTRA_SAVE_AFTER_EXPANDING = "com.example.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms (one day), used when a load intent has no max-age extra;
	 * the int product fits before widening to long.
	 */
	private static final long
		DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

	// No-arg constructor for base class.

	public Audioplayer_1584454982_8c520c6372_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super("Audioplayer_1584454982_8c520c6372_PlaylistManager");
	}

    /**
     * Sets max age 0; loadPlaylist checks age only when it is above 0, so these loads never end as
     * STALE. The action string equals ACTION_LOAD.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent("com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.action.LOAD", null,
            context, Audioplayer_1584454982_8c520c6372_PlaylistManager.class);

        intent.putExtra(Audioplayer_1584454982_8c520c6372_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audioplayer_1584454982_8c520c6372_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

	/**
	 * Returns the read playlist, or null with the reason left in status. The loader goes into the
	 * field before opening so a cancel from the main thread can reach it mid-load.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist
			playlist = null;

		loader = new Playlist.PlaylistLoader();

		try {

			// Taken before open(), so age is measured from when the load began.
			long
				now = System.currentTimeMillis();

			loader.open(this, fileName);

			// If the loader reports cancelled, neither branch sets a status: status stays LOADING,
			// null is returned and onHandleIntent then sees the cancelled loader.
			if (!loader.isCancelled() && !loader.isInvalid()) {

				// Example: with the default max, a file stamped 25 hours ago gives age 90,000,000
				// > 86,400,000, so STALE and null; a future timestamp gives a negative age and is
				// stale too.
				long
					age = now - loader.timestamp;

				// Has the playlist aged out?

				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

					setStatus(PlaylistStatus.STALE);
				}

				else {

					playlist = loader.read(this);

					setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.isInvalid()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		catch (FileNotFoundException e) {

			setStatus(PlaylistStatus.NOT_FOUND);
		}

		catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the STATUS value committed by putStatusPref, giving UNKNOWN if none is stored yet;
	 * valueOf accepts only an exact PlaylistStatus name and throws IllegalArgumentException
	 * otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus
			status = PlaylistStatus.UNKNOWN;

		SharedPreferences
			sharedPreferences = contextWrapper.getSharedPreferences(
				"com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

			status = PlaylistStatus.valueOf(
				sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The preferences file name plus a trailing dot, for building keys under this prefix.
	 */
	public static String getKeyPrefix() {

		return "com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager.";
	}

    /**
     * Static, so it outlives service instances; an expand request works on whatever is stored
     * here.
     */
    static void setLoadedPlaylist(Playlist playlist) {

        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty name. Success sends SAVED and returns early. A
     * rejected argument or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String newFileName) {

		if (playlist != null && newFileName != null && !"".equals(newFileName)) {

			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared field while status is SAVING, so onDestroy leaves this write
			// running.
			loader = new Playlist.PlaylistLoader(playlist);

			try {

				loader.write(this, newFileName);

				setStatus(PlaylistStatus.SAVED);

				sendSavedBroadcast(newFileName);

				return;

			}

			catch (IOException e) {

				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		sendErrorBroadcast(newFileName, null);
	}

	/**
	 * Every status change in this class goes through here, keeping the field and the persisted
	 * value in step.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		putStatusPref("STATUS", status);
	}

	private void sendSavedBroadcast(final String fileName) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatusPref(String key, PlaylistStatus status) {

		SharedPreferences
			sharedPreferences = getSharedPreferences(
				"com.example.musicals.Audioplayer_1584454982_8c520c6372.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {

			SharedPreferences.Editor
				editor = sharedPreferences.edit();

			if (editor != null) {

				editor.putString(key, status.name());

				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(final String fileName, final String playlistId) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers what failed, e.g. CANCELLED_LOADING versus ERROR_SAVING;
		// name and id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {

			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;
    }

	/**
	 * These read the persisted status, not the field, so they work without a service instance and
	 * still show the last state after the service stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override

	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs after stopSelf or once the queue drains; the loader is left alone during SAVING so a
	 * write in progress is not cut off.
	 */
	@Override

	public void onDestroy() {

		// Cancel a load or save still in progress (unless we are saving), and any running expansion.

		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander!= null && (expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	@Override

    protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String
				action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String
					fileName = intent.getStringExtra(EXTRA_FILENAME);

				final long
					maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				if (fileName == null || "".equals(fileName)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					sendErrorBroadcast(fileName, null);

					return;
				}

				// A cancel already received skips reading the file entirely.
				final Playlist
					playlist = cancelled ? null : loadPlaylist(fileName, maxAgeMillis);

				// All three signals are checked after the load, because onStartCommand can set
				// them on the main thread while loadPlaylist runs.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

					if (playlist != null) {

                        // Loaded successfully: keep it as the current playlist.


						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					else {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

				else {

					setStatus(PlaylistStatus.CANCELLED_LOADING);

					sendErrorBroadcast(fileName, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Grab a copy of the current playlist.

				Playlist
					playlist = loadedPlaylist;

				if (playlist != null) {

					String
						playlistId = playlist.id;

					// Each ID defaults to 0 when its extra is missing; callers need to supply all
					// four, as they feed getStringArray.
					int
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String
						newFileName = intent.getStringExtra(EXTRA_FILENAME);

					boolean
					    saveAfterExpanding = false;

					// A missing (null) name still passes this test, so the flag may be read and
					// savePlaylist then ends in ERROR_SAVING; only an empty name turns the save
					// off.
					if (!"".equals(newFileName)) {

						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist
						expandedPlaylist = null;

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendErrorBroadcast(null, playlist.id);
						return;
					}

					else {

						// Expand the tracks of the currently loaded playlist, if any.

						if (playlist != null) {

							Resources
								resources = getResources();

							if (resources != null) {

								expander = new Playlist.PlaylistExpander(
												playlist.id, playlist.title);


								// The four arrays go into addTracks as parallel lists, one entry
								// per track.
								String[]
									fileNames = resources.getStringArray(filesResId),
									trackTitles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypes = resources.getStringArray(trackTypesResId);
								expander.sourceUrl = playlist.sourceUrl;
								expander.fileName = playlist.fileName;
								expander.cacheDir = playlist.cacheDir;
								expander.options = playlist.options;
								expandedPlaylist = expander.addTracks(fileNames, trackTitles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building because the main thread may cancel the expander while
					// tracks are added; a cancel outranks a built playlist.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendErrorBroadcast(null, playlistId);

						return;
					}

					else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

                        // The expanded playlist replaces the loaded one as the current playlist.

                        AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Uses the name from the expand intent; the save result is broadcast
						// separately, after EXPANDED.
						if (saveAfterExpanding) {

							savePlaylist(expandedPlaylist, newFileName);
						}
					}

					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						sendErrorBroadcast(null, playlistId);
					}
				}

				else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					sendErrorBroadcast(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever loadedPlaylist holds; if nothing is loaded, savePlaylist ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {

				// Nothing required here because cancellation has already been processed in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
	 * waiting behind queued work; super still queues it, and onHandleIntent ignores it.
	 */
	@Override

	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {

				expander.cancel();
			}

			// Stopping leads to onDestroy, which checks the loader and expander again.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
