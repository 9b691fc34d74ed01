/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome with a local broadcast. Cancel requests are caught in onStartCommand on
 * the main thread, so they can flag a loader or expander while the worker is busy. The latest
 * loaded or expanded playlist sits in a static field shared with other classes. Each setStatus
 * call also writes the status to private SharedPreferences, so callers can poll it through the
 * static helpers without a service instance. Error and not-loaded broadcasts carry the current
 * status name, so the status must be set before they are sent.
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

public class Audioplayer_1584453619_5fe79f2e52_PlaylistManager extends IntentService
		 {
	/**
	 * Request actions handled in onHandleIntent; ACTION_CANCEL is also intercepted in
	 * onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager.action.CANCEL";

	/**
	 * Request extras; the resource-id extras name string arrays read with Resources.getStringArray
	 * during expansion, and default to 0 when absent.
	 */
	private static final String EXTRA_FILENAME = "com.galrirex.musicals.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrirex.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrirex.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers in this app's process
	 * get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager.broadcast.ERROR";

	/**
	 * EXTRA_STATUS holds a PlaylistStatus name() string that receivers can turn back into the enum
	 * with valueOf.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.galrirex.musicals.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.galrirex.musicals.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.galrirex.musicals.Audioplayer_1584453619_5fe79f2e52.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; set after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread. cancelled is set only by a cancel request
	 * and is never cleared in this class, so later loads and expansions in the same instance
	 * report as cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so after a save it holds the writer rather than the
	 * last reader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Builds an Intent that asks this service to load the given playlist file.
	 */

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeInMillis
		// > 0; a LOAD intent without this extra gets 24 hours instead.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1584453619_5fe79f2e52_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 *
	 * Record the current status in SharedPreferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcast extras in this instance; the prefs copy serves getStatus from
		// any context.
		this.status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so a getStatus call made right after sees the new
			// value.
			editor.commit();
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// The stored text comes from name() in putStatus; valueOf throws
			// IllegalArgumentException for any string that is not a constant name.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public Audioplayer_1584453619_5fe79f2e52_PlaylistManager() {
		super("Audioplayer_1584453619_5fe79f2e52_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast in this class goes
		// through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already running on the worker; the flags are set before stopSelf so onDestroy
		// and the worker both see them.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, but its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {


		// Stop a loader that is still working unless a save is in progress;
		// a running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Delegate work to the different methods that handle the different
	 * functions. If we're responding to a cancel request, the work has already
	 * been done.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so pollers see LOADING even for a request that
				// fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (24 × 60 × 60 × 1000) applies only when the extra
				// is missing; createLoadIntent always sends 0.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeInMillis);

					// broadcastMessage ACTION_PLAYLIST_LOADED intent to notify
					// listeners
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Reached when any cancel source is set: the service flag, the loader's
						// state, or an expander left from an earlier EXPAND in this instance.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent intentPlaylistLoaded = new Intent();
						intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
						intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers calling
						// getCurrentPlaylist get this playlist.
						currentPlaylist = playlist;
						intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
						intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(intentPlaylistLoaded);
					} else {
						// broadcastMessage ACTION_PLAYLIST_NOT_LOADED intent to
						// notify listeners
						Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING as
						// set by loadPlaylist.
						intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load, expansion or setCurrentPlaylist left
				// in the static field.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check, so saving may be asked for;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						// Save the expanded playlist afterwards only when a
						// filename was given and saving was asked for
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist;
					// A cancel that arrived before expansion returns at once without building an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							// Assigned to the field before building, so a cancel from
							// onStartCommand or onDestroy can reach it while addTracks and build
							// run; it starts from the loaded playlist's id and title and copies
							// its album, artists and genre.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							playlistExpander.album = playlist.album;
							playlistExpander.albumArtist = playlist.albumArtist;
							playlistExpander.artist = playlist.artist;
							playlistExpander.genre = playlist.genre;
							expandedPlaylist = playlistExpander
									.addTracks(files, titles, descriptions,
											trackTypes)
									.build();
						}
					}
					// A cancelled expander wins over a result: even a built playlist is dropped
					// and reported as CANCELLED_EXPANDING.
					if ((playlistExpander == null || !playlistExpander.isCancelled())) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// This receives the expanded playlist. currentPlaylist switches
							// to it just below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentPlaylistExpanded);
							// Saving runs after the expanded broadcast, so receivers hear of the
							// expansion before the file is written; savePlaylist sends its own
							// saved or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// There is no playlist in the static field to expand, so the error broadcast
					// has neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or set, the playlist is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel operation is handled in onStartCommand

			}
		}
	}


	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist result = null;
		// Assigned to the field before open, so onStartCommand and onDestroy can mark it cancelled
		// during this call.
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			long now = System.currentTimeMillis();
			playlistLoader.open(this,filename);
			// If cancelled but not invalid, the status stays LOADING here; onHandleIntent then
			// sees the cancelled loader and sets CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isInvalid()) {
				// Nothing to load
				if (playlistLoader.isInvalid()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				long ageOfFileInMillis = now - playlistLoader.timestamp;
				// A negative age, with the file's timestamp later than now, also counts as stale.
				// Example: with a max age of 86,400,000 ms, a file 90,000,000 ms old gives STALE
				// and a null result, which onHandleIntent reports as PLAYLIST_NOT_LOADED with
				// status STALE.
				if (maxAgeInMillis > 0
						&& (ageOfFileInMillis < 0 || ageOfFileInMillis > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// give NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The field now holds a loader wrapping the playlist for writing; onDestroy skips
			// cancelling the loader while the status is SAVING, so it leaves this write running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.write(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(ACTION_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field at send time, which is why callers set the status first; that is how
		// each error broadcast names its cause.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentError);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intentPlaylistSaved = new Intent();
		intentPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
		intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentPlaylistSaved);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code choose the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These read the persisted status, not the instance field, so they work from any
	 * ContextWrapper even when the service is not running; a status left by a process that stopped
	 * mid-work still reads as in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

}
