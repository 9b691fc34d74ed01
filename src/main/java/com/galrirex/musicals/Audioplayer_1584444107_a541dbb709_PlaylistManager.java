/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a stored playlist and
 * checks its age, an EXPAND intent builds a larger playlist from the current one plus string-array
 * resources, and a SAVE intent writes the current playlist to a file. The static currentPlaylist
 * ties these steps together: a successful load or expand sets it, and expand and save read it.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through readStatus. Results go out as local broadcasts, and a CANCEL
 * intent is caught in onStartCommand so it can stop work already in progress.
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

public class Audioplayer_1584444107_a541dbb709_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate. Every broadcast method sends through it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value passed to setStatus. The error and not-loaded broadcasts copy its name, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL in onStartCommand sets this, and nothing clears it. It stays true for this
	 * instance, so LOAD or EXPAND intents still queued behind the cancel also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance. It is the base for EXPAND and the source for
	 * SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the reader during a load and the writer during a save. It is volatile because
	 * onStartCommand and onDestroy read it on the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Kept in a field so a cancel from the main thread can reach the builder while addTracks runs.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;

	public Audioplayer_1584444107_a541dbb709_PlaylistManager() {
		super("Audioplayer_1584444107_a541dbb709_PlaylistManager");
	}

	/**
	 * Equals ACTION_PREFIX plus "PlaylistManager.", so every action and broadcast name below
	 * starts with this string.
	 */
	public static String getActionPrefix() {

		return "com.galrirex.musicals.Audioplayer_1584444107_a541dbb709.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent this is 24 hours, or 86,400,000 ms. Zero or less turns
				// the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// A cancel that arrived before this intent was handled skips the load
					// entirely.
					Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillis);
					// Checks the loader and builder as well as the flag, because a cancel can land
					// while loadPlaylist runs. A cancelled loader makes loadPlaylist return null
					// with the status still LOADING, and this branch turns that into
					// CANCELLED_LOADING.
					if (cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || (this.playlistBuilder != null) && this.playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist  != null) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
					} else {
						// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = Audioplayer_1584444107_a541dbb709_PlaylistManager.currentPlaylist;
				// Without an earlier successful load or expand there is no base, and the else
				// branch reports ERROR_EXPANDING with no id.
				if (basePlaylist != null) {
					String id = basePlaylist.id;
					Playlist playlist = null;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							// The template fields are copied from the base so that the expanded
							// playlist keeps them.
							this.playlistBuilder.templateContentItem = basePlaylist.templateContentItem;
							this.playlistBuilder.templateImageUrl = basePlaylist.templateImageUrl;
							this.playlistBuilder.templatePlaylistTitle = basePlaylist.templatePlaylistTitle;
							this.playlistBuilder.templatePlaylistDescription = basePlaylist.templatePlaylistDescription;
							playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// Cancellation is checked again after build, because cancel() may have been
					// called while tracks were being added.
					if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast that follows
						// makes it current.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving comes after the expanded broadcast, so listeners learn of the
						// expansion even if the save then fails.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If none is, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audioplayer_1584444107_a541dbb709_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// onStartCommand runs on the main thread even while onHandleIntent is busy with an
			// earlier intent, so this is where a cancel can reach running work. The cancel intent
			// is still handed to super, which queues it for onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running save is left to finish; other busy work is cancelled
		if ((status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The builder is cancelled whatever the status, unlike the loader above.
		if ((this.playlistBuilder != null) &&
				(this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584444107_a541dbb709_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// With a maximum age of zero, a load started through this intent accepts the stored
		// playlist whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// Returns UNKNOWN until some status has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains(STATUS_PREF))) {
			// valueOf throws for a string that is not an enum name. storeStatus only ever writes
			// name() values.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {

		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers need no reference to a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns the playlist only when the file opens, is valid and is fresh enough. Every other
	 * outcome returns null and leaves a status behind (STALE, NOT_FOUND, ERROR_LOADING, or LOADING
	 * when the loader was cancelled) for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			final long currentTime = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.isInvalid()) {
				final long playlistAgeMillis = currentTime - playlistLoader.timestamp;
				// For example, with a 24 h maximum, a timestamp 2 h old gives an age of 7,200,000,
				// which is at most 86,400,000, so the playlist is FRESH. At 25 h it is STALE. A
				// timestamp later than now gives a negative age, which is also STALE.
				if ((maxAgeMillis <= 0L) || ((playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxAgeMillis))) {
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} else if (playlistLoader.isInvalid()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
		// new playlist.
		Audioplayer_1584444107_a541dbb709_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, currentPlaylist is updated before the broadcast goes out.
		Audioplayer_1584444107_a541dbb709_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and id extras are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(final String filename, final String id) {

		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING, as does an IOException. Replacing playlistLoader with a writer lets
	 * onDestroy's SAVING check spare it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		try {
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				this.playlistLoader = new Playlist.PlaylistLoader(playlist);
				this.playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The volatile field and the stored preference are both updated, so broadcasts in this thread
	 * and readStatus in other components see the same value.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;
		storeStatus(STATUS_PREF, status);
	}

	private void storeStatus(final String key, final PlaylistStatus value) {

		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	private static final String ACTION_PREFIX = "com.galrirex.musicals.Audioplayer_1584444107_a541dbb709.";
	private static final String EXTRA_PREFIX = "com.galrirex.musicals.";
	private static final String PREFS_NAME = Audioplayer_1584444107_a541dbb709_PlaylistManager.ACTION_PREFIX + "PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	private static final String ACTION_LOAD = Audioplayer_1584444107_a541dbb709_PlaylistManager.ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = Audioplayer_1584444107_a541dbb709_PlaylistManager.ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = Audioplayer_1584444107_a541dbb709_PlaylistManager.ACTION_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = Audioplayer_1584444107_a541dbb709_PlaylistManager.ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ACTION_PREFIX = Audioplayer_1584444107_a541dbb709_PlaylistManager.ACTION_PREFIX + "PlaylistManager.broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = Audioplayer_1584444107_a541dbb709_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = Audioplayer_1584444107_a541dbb709_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = Audioplayer_1584444107_a541dbb709_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = Audioplayer_1584444107_a541dbb709_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = Audioplayer_1584444107_a541dbb709_PlaylistManager.BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String EXTRA_FILENAME = Audioplayer_1584444107_a541dbb709_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RESOURCE_ID = Audioplayer_1584444107_a541dbb709_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = Audioplayer_1584444107_a541dbb709_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = Audioplayer_1584444107_a541dbb709_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = Audioplayer_1584444107_a541dbb709_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = Audioplayer_1584444107_a541dbb709_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = Audioplayer_1584444107_a541dbb709_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = Audioplayer_1584444107_a541dbb709_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = Audioplayer_1584444107_a541dbb709_PlaylistManager.EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
}
