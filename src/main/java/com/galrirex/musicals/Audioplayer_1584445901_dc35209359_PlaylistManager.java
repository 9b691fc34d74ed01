/*
 * Background service that loads, expands and saves one shared playlist, taking each load, expand
 * or save request in turn on its IntentService worker thread. Each step sets a status that is kept
 * both in a volatile field and in SharedPreferences, so other components can query progress
 * through the static read helpers. Results go out as local broadcasts, and the playlist from the
 * last successful load or expand is held in a static field. Expand and save work on that field, so
 * they depend on an earlier load or on setLoadedPlaylist. A cancel request is acted on in
 * onStartCommand, which flags the running loader and expander.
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

public class Audioplayer_1584445901_dc35209359_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; every result and error intent goes through it, so only receivers
	 * registered with this app's local manager hear them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces it on each load and save while onStartCommand
	 * and onDestroy read it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel and never cleared by this instance, so any later load or expand on it ends
	 * as cancelled; saves do not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance; load and expand replace it on success, and expand
	 * and save read it.
	 */
	private static Playlist loadedPlaylist;

	static final String ACTION_LOAD = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager.action.LOAD";

	static final String ACTION_SAVE = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager.action.SAVE";

	static final String ACTION_EXPAND = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager.action.EXPAND";

	static final String ACTION_CANCEL = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by requests and broadcasts: callers put them on intents and receivers read
	 * them back.
	 */
	static final String EXTRA_FILENAME = "com.galrirex.musicals.PlaylistManager.extra.FILENAME";

	static final String EXTRA_PLAYLIST_ID = "com.galrirex.musicals.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = "com.galrirex.musicals.PlaylistManager.extra.STATUS";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.galrirex.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrirex.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrirex.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used as the SharedPreferences file name, with the status stored under STATUS_PREF.
	 */
	private static final String PREFS_NAME = "com.galrirex.musicals.Audioplayer_1584445901_dc35209359.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audioplayer_1584445901_dc35209359_PlaylistManager() {
		super("Audioplayer_1584445901_dc35209359_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read;
	 * without this extra the one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1584445901_dc35209359_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (intent);
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. On a cancel the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		try {
			// Age is measured from a time taken before the file is opened.
			long now  = System.currentTimeMillis();
			playlistFile.open(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.isInvalid()) {
				long ageMillis = now - playlistFile.timestamp;
				// With maxAgeMillis 86400000 and a timestamp two hours old, age is 7200000 and the
				// file is read; a timestamp in the future gives a negative age and STALE, unless
				// maxAgeMillis is zero or less, which accepts every age.
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					playlist = playlistFile.read(this);
					result = PlaylistStatus.FRESH;
					setStatus(result);
					// AudioService hears of the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					result = PlaylistStatus.STALE;
					setStatus(result);
				}
			} else if (playlistFile.isInvalid()) {
				result = PlaylistStatus.ERROR_LOADING;
				setStatus(result);
			}
		} catch (FileNotFoundException e) {
			result = PlaylistStatus.NOT_FOUND;
			setStatus(result);
		} catch (IOException e) {
			e.printStackTrace();
			result = PlaylistStatus.ERROR_LOADING;
			setStatus(result);
		}
		return playlist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1584445901_dc35209359_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is a private preferences file; readers and writers use the same PREFS_NAME file.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(STATUS_PREF)) {
			// A stored string that matches no PlaylistStatus name would make valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING; only a
	 * successful write returns early, so an IOException also falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is flagged cancelled only when no save is under way and it is still running
		// or pending; the expander is cancelled in either of those states.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name moves the
				// status LOADING then ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel that arrived before this request skips opening the file at all.
				Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillis);
				// A cancelled expander from an earlier request on this instance also makes the
				// load report CANCELLED_LOADING.
				if (this.cancelled
						|| (this.playlistFile != null && this.playlistFile.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so a receiver that
					// calls getLoadedPlaylist gets the new one.
					Audioplayer_1584445901_dc35209359_PlaylistManager.loadedPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, this.status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Stays null unless resources are available, in which case the error path reports
				// no filename.
				String filename = null;
				this.setStatus(PlaylistStatus.EXPANDING);
				// With nothing loaded yet, the final else reports ERROR_EXPANDING with neither
				// filename nor playlist id.
				Playlist playlistBeforeExpansion = getLoadedPlaylist();
				Playlist playlistAfterExpansion = null;
				if (playlistBeforeExpansion != null) {
					final String playlistId = playlistBeforeExpansion.id;
					boolean saveAfterExpanding = false;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistBeforeExpansion.id);
						return;
					} else if (playlistBeforeExpansion != null) {
						final Resources res = getResources();
						// If resources are null, no expanded playlist is built and the request
						// ends as ERROR_EXPANDING.
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(
									playlistBeforeExpansion.id,
									playlistBeforeExpansion.title);
							// Each of the four arrays comes from a resource id passed in the
							// request; an absent extra gives id 0.
							final int filesResId = intent
									.getIntExtra(EXTRA_FILES_RES_ID, 0);
							final String[] filenameArray = res
									.getStringArray(filesResId);
							final int titlesResId = intent
									.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							final String[] titleArray = res
									.getStringArray(titlesResId);
							final int descriptionsResId = intent
									.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							final String[] descriptionArray = res
									.getStringArray(descriptionsResId);
							final int trackTypesResId = intent
									.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							final String[] trackTypeArray = res
									.getStringArray(trackTypesResId);
							// Copying these fields lets the built playlist keep the original's
							// description, artwork, author and genre.
							this.expander.description = playlistBeforeExpansion.description;
							this.expander.artworkUrl = playlistBeforeExpansion.artworkUrl;
							this.expander.author = playlistBeforeExpansion.author;
							this.expander.genre = playlistBeforeExpansion.genre;
							playlistAfterExpansion = this.expander.addTracks(
									filenameArray, titleArray,
									descriptionArray, trackTypeArray)
									.build();
							filename = intent
									.getStringExtra(EXTRA_FILENAME);
							// The save flag is read only for a non-empty name; a null name passes
							// this test because "".equals(null) is false, and savePlaylist then
							// rejects it with ERROR_SAVING.
							saveAfterExpanding = (!"".equals(filename) ? intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false) : false);
						}
					}
					// A cancel that lands while tracks are added discards the built playlist and
					// reports CANCELLED_EXPANDING instead.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlistAfterExpansion != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told of the expanded playlist before the static field is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(playlistAfterExpansion);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlistAfterExpansion != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1584445901_dc35209359_PlaylistManager.loadedPlaylist = playlistAfterExpansion;
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlistAfterExpansion.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// The save runs after the expanded broadcast, so receivers get EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(playlistAfterExpansion, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; the playlist saved is whatever the static field
				// holds, which may come from an earlier service instance, and null ends as
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getLoadedPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					// The loader's state is set directly, and the loader reports it through
					// isCancelled.
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf without a start id stops the service even with requests still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, where onHandleIntent has nothing left
		// to do for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
