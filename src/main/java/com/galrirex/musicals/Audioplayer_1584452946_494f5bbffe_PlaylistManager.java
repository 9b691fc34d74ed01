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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences so other components can query it through the
 * static readers, and each outcome is sent as a local broadcast.
 */
public class Audioplayer_1584452946_494f5bbffe_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "com.samplelabel.musicals.Audioplayer_1584452946_494f5bbffe.PlaylistManager"; //$NON-NLS-1$
	private static final String EXTRA_BASE = "com.samplelabel.musicals.PlaylistManager"; //$NON-NLS-1$
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL"; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String ACTIVITY_BROADCAST_BASE = "com.samplelabel.musicals.Audioplayer_1584452946_494f5bbffe.PlaylistManager.broadcast"; //$NON-NLS-1$
	private static final String ACTIVITY_BROADCAST_PLAYLIST_LOADED = ACTIVITY_BROADCAST_BASE + ".PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String ACTIVITY_BROADCAST_PLAYLIST_NOT_LOADED = ACTIVITY_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String ACTIVITY_BROADCAST_PLAYLIST_EXPANDED = ACTIVITY_BROADCAST_BASE + ".PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String ACTIVITY_BROADCAST_PLAYLIST_SAVED = ACTIVITY_BROADCAST_BASE + ".PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String ACTIVITY_BROADCAST_ERROR = ACTIVITY_BROADCAST_BASE + ".ERROR"; //$NON-NLS-1$
	private static final String SAVED_PREFS_FILENAME = ACTION_BASE;
	private static final String SAVED_PREFS_PLAYLIST_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is what later
	 * expand and save requests act on.
	 */
	private static Playlist currentPlaylist = null;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcaster;


	/**
	 * Creates the service with a named worker thread.
	 */
	public Audioplayer_1584452946_494f5bbffe_PlaylistManager() {
		super("Audioplayer_1584452946_494f5bbffe_PlaylistManager"); //$NON-NLS-1$
	}
	
	/**
	 * Used to create an intent to load a playlist from a file, with no maximum age
	 * 
	 * @param context	The context of the caller
	 * @param filename	The filename of the playlist to load
	 * @return	An intent that can be passed to startService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audioplayer_1584452946_494f5bbffe_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. If the extra is left out
		// entirely, onHandleIntent uses a 24-hour default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		try {
			// The clock is read before the file, so the time spent reading does not count
			// toward the file's age.
			long now = System.currentTimeMillis();
			playlistFile.open(this, filename);
			// Check if it was cancelled or failed while reading from the file
			if (playlistFile.isInvalid()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.isInvalid()) return null;
			else {
				if (maxAgeMillisecs > 0) {
					// If we have a time limit, check to see if the file is too old
					// or has a timestamp in the future
					long timestamp = playlistFile.timestamp;
					long age = now - timestamp;
					// A negative age means the timestamp lies in the future. Example: with
					// maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds the
					// limit, so the result is STALE and null.
					if ((age < 0) || (age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException fne) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null means stale, not found, failed or cancelled; the status set above says which.
		return playlist;
	}

	/**
	 * Reads and returns the current playlist status
	 * @param context	The calling context
	 * @return	The playlist status value
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SAVED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(SAVED_PREFS_PLAYLIST_STATUS))) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// constant, so renaming a PlaylistStatus constant breaks values already saved.
			status = PlaylistStatus.valueOf(prefs.getString(SAVED_PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the prefix for the action and broadcast strings
	 * @return	The action string prefix
	 */
	public static String getActionPrefix() {
		// The trailing dot makes this a prefix of every action string and, since the broadcast
		// base starts with ACTION_BASE, of every broadcast action too.
		return ACTION_BASE + '.';
	}

	/**
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist in memory to a file
	 * @param playlist	The playlist to save
	 * @param filename	The filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
		// any file.
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be set before writing, because onDestroy reads it to avoid cancelling the
		// loader mid-save.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Keeps the in-memory status and the stored copy in step; commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SAVED_PREFS_PLAYLIST_STATUS, status);
	}

	private void saveStatus(String keyName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SAVED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(keyName, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts that the playlist was saved to a file
	 * @param filename	The name of the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIVITY_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIVITY_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the saved playlist status is EXPANDING
	 * @param context	The calling context
	 * @return	true if the saved playlist status is EXPANDING. False otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the saved playlist status is LOADING or EXPANDING
	 * @param context	The calling context
	 * @return	true if the saved playlist status is LOADING or EXPANDING. False otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the saved playlist status is SAVING or EXPANDING
	 * @param context	The calling context
	 * @return	true if the saved playlist status is SAVING or EXPANDING. False otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	/**
	 * Sets the loader state for the current playlistFile and expander to CANCELLED if the operation was on-going
	 */
	@Override
	public void onDestroy() {
		// Should never interrupt a savePlaylist
		if (status != PlaylistStatus.SAVING) {
			// Tell the current playlistFile load that it has been cancelled only if it is still in progress
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Tell the current playlistExpander that it has been cancelled only if it is still in progress
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours, applied only when the extra is absent.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation arrives from onStartCommand on another thread and can land at any
				// point during the load. It is checked after loading, and CANCELLED_LOADING
				// replaces whatever status the load set.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Broadcast success loading the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTIVITY_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);
					} else {
						// Broadcast unable to load the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTIVITY_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// get the partial playlist currently in memory
			Playlist partialPlaylist = currentPlaylist;
			if (partialPlaylist != null) {
				String playlistId = partialPlaylist.id;
				// Each resource id defaults to 0 when its extra is missing, so callers must supply
				// all four.
				int rvFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int rvTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int rvDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int rvTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is set and the filename is not empty. A null
				// filename passes this check but is then rejected by savePlaylist as ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylist.id);
					playlist = null;
					return;
				} else {
					if (partialPlaylist != null) {
						// Read the track details from the string array resources named in the intent
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
							String[] rvFiles = resources.getStringArray(rvFilesId);
							String[] rvTitles = resources.getStringArray(rvTitlesId);
							String[] rvDescriptions = resources.getStringArray(rvDescriptionsId);
							String[] rvTrackTypes = resources.getStringArray(rvTrackTypesId);
							playlistExpander.description = partialPlaylist.description;
							playlistExpander.artworkUrl = partialPlaylist.artworkUrl;
							playlistExpander.author = partialPlaylist.author;
							playlistExpander.link = partialPlaylist.link;
							playlist = playlistExpander.addTracks(rvFiles, rvTitles, rvDescriptions, rvTrackTypes).build();
						} else {
							playlist = null;
						}
					}
				}
				// A cancellation during expansion wins over any result that was produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast expanded playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTIVITY_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the partial one before saving, so a later
					// ACTION_SAVE writes the expanded version.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcaster.sendBroadcast(broadcastIntent);
					// Save the playlist (if required)
					if (saveAfterExpanding) {
						// The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, expandedFilename);
					}
				} else {
					// Broadcast unable to expand the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No playlist in memory to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Tell the service that it has been cancelled 
				cancelled = true;
				if (playlistFile != null) {
					// Tell the current playlistFile load that it has been cancelled
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					// Tell the current playlistExpander that it has been cancelled
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader again unless a save is
				// under way.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
