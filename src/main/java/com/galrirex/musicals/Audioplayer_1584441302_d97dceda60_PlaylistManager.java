/*
 * Runs playlist loading, expansion and saving on a background worker thread and reports each
 * outcome through local broadcasts. Callers start the service with an intent that carries an
 * action and extras, and onHandleIntent handles these one at a time, sending each to loadPlaylist,
 * the expansion branch or savePlaylist. Each step records a PlaylistStatus in a volatile field and
 * in private shared preferences, so the static helpers can check progress from any ContextWrapper.
 * The last loaded or expanded playlist sits in a static field, and expand and save requests work
 * on it, so a load or expansion must come first. Cancel requests are caught in onStartCommand on
 * the main thread, before they reach the queue.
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

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class Audioplayer_1584441302_d97dceda60_PlaylistManager extends IntentService {

	/**
	 * Actions that can be sent as requests to this service
	 */
	private final static String
		ACTION_LOAD = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.action.SAVE",
		ACTION_EXPAND = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.action.EXPAND",
		ACTION_CANCEL = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.action.CANCEL";

	/**
	 * Extra carrying the name of the current status
	 */
	private final static String EXTRA_STATUS = "com.sampleartist.musicals.PlaylistManager.extra.STATUS";

	/**
	 * Intent actions broadcast by this service
	 */
	final static String
		BROADCAST_PLAYLIST_LOADED = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extras
	 */
	private static final String
		EXTRA_PREFIX = "com.sampleartist.musicals.PlaylistManager.extra.",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Default max file age is one day
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 1000*60*60*24;

	/**
	 * Shared preferences
	 */
	private static final String PREFERENCES_NAME = "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager";
	private static final String STATUS = "STATUS"; // Persists status in prefs

	/**
	 * Current status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the status persisted in shared preferences
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(null != preferences && preferences.contains(STATUS)) {
			// The stored text must be the name() of a constant, which is what writeStatus stores;
			// any other text makes valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns true if status is Expanding
	 * @param context Any ContextWrapper
	 * @return True if status is Expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Reads the status from preferences, not from a running instance, so it reports the last
	// status written even after the service has stopped.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}

	// True while a save is recorded, or while an expansion is recorded, since an expansion may end
	// in a save.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Shared by all instances. A successful load or expansion sets it, and so can
	// setCurrentPlaylist; EXPAND uses it as the base playlist and SAVE writes it.
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.sampleartist.musicals.Audioplayer_1584441302_d97dceda60.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled, and onCreate runs before the
		// worker thread starts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker, so it sets
		// flags that the running load or expansion checks.
		if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(null != playlistFile)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(null != expander)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but not while status is SAVING, so a save that is
		// still writing keeps its loader.
		if(status != PlaylistStatus.SAVING && null != playlistFile) {
            if((playlistFile.isRunning() || playlistFile.isPending()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if(null != expander && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584441302_d97dceda60_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is; intents without
		// this extra fall back to the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Loads a playlist, unless it is not found or older than maxAge
	 * @param filename       Name of playlist file
	 * @param maxAge         Maximum playlist age in milliseconds
	 * @return               Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The new loader is kept in the field so that onStartCommand and onDestroy can cancel it
		// while it works.
		playlistFile = new Playlist.PlaylistLoader();
		if(null != playlistFile)
			try {
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// If open leaves the loader invalid or cancelled, no status is set here and null
				// is returned; onHandleIntent then checks isInvalid itself.
				if(!playlistFile.isInvalid() && !playlistFile.isCancelled()) {
					long age = now - playlistFile.timestamp;
					// Example with the one-day default of 86,400,000 ms: a file stamped two hours
					// ago has age 7,200,000 and is read, one stamped two days ago is STALE, and a
					// future timestamp gives a negative age, which is also STALE.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, apart from ERROR_LOADING, so the status
				// extra in the broadcast tells receivers which case occurred.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Writes a status under the given key to shared preferences
	 * @param key    Preference key
	 * @param status Status to write
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if(null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Both copies change together: the field serves onDestroy and the broadcast extras, and
		// preferences serve the static query helpers.
		this.status = status;
		writeStatus(STATUS, status);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING.
		if(null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load-time loader, and onDestroy's SAVING check keeps it from being
			// cancelled mid-write.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(null == playlistFile)
				return;
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Creates an IntentService.
	 *
	 */
	public Audioplayer_1584441302_d97dceda60_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audioplayer_1584441302_d97dceda60_PlaylistManager");
	}

	/**
	 * Handles action in the provided background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the one-day default applies; loadIntent sets it to 0.
				final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The cancel flag is checked before loading and again afterward, because a cancel
				// can arrive while the file is being read.
				Playlist playlist = cancelled ? null : loadPlaylist(filename, playlistMaxAge);
				// An invalid file is reported as a cancelled load. The expander field can still
				// hold an expander from an earlier expansion in this instance, and its cancelled
				// state also leads here.
				if (cancelled || (null != playlistFile && playlistFile.isInvalid()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// currentPlaylist is set before the broadcast, so receivers that call
				// getCurrentPlaylist see the new playlist.
				if (null != playlist) {
					if (null != playlist) {
						// broadcast success
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// broadcast error : Playlist was not loaded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra says why nothing was loaded, for example STALE or
					// NOT_FOUND.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the base playlist's id, title and metadata, plus
				// tracks taken from four string-array resources.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = currentPlaylist;
				if (null == base) { // nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                String basePlaylistId = base.id;
                Playlist playlist = null;
				// Each of the four ids defaults to 0 and must name a real string-array, because
				// getStringArray throws Resources.NotFoundException for an unknown id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs the flag set and a filename that is not empty. A null filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) { // Cancelled already, playlist is null
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				}
				else if(null != base) {
					Resources resources = getResources();
                    if(null != resources) {
                        expander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (null != expander) {
                            // The arrays are passed to addTracks in the order files, titles,
                            // descriptions, track types.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

							// These fields are copied from the base so the expanded playlist keeps
							// its URL, type, description and artwork.
							expander.baseUrl = base.baseUrl;
							expander.trackType = base.trackType;
							expander.description = base.description;
							expander.artworkUrl = base.artworkUrl;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
				}
				// Cancellation is checked before success, so a cancelled expansion reports an
				// error even if build returned a playlist.
				if(null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if(null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which currentPlaylist becomes too.
					AudioService.onPlaylistExpanded(playlist);
					if(null != playlist) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated before the broadcast so receivers see the
						// expanded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// The save runs at once on the same worker thread, so status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if(saveAfterExpand)
						savePlaylist(playlist, filename);
				}
				else { // error and nothing to save
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded or expanded; if nothing has been, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
