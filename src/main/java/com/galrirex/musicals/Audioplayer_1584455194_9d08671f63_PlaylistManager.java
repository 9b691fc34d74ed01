/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader and stores the result in the static loadedPlaylist. EXPAND and SAVE both
 * start from that static playlist, so they need a successful load or a setLoadedPlaylist call
 * first. Each step records a PlaylistStatus in the instance field and in shared preferences, where
 * the static getStatus helpers read it. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which sets a flag and cancels the current loader or expander so the worker thread
 * notices between steps.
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

public class Audioplayer_1584455194_9d08671f63_PlaylistManager extends IntentService {
	// the most recently loaded or expanded playlist, shared statically
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent while the main thread
	 * reads them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the value last passed to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset here, so any later LOAD or EXPAND handled by this
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1584455194_9d08671f63_PlaylistManager() {
		super("Audioplayer_1584455194_9d08671f63_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.galrirex.musicals.Audioplayer_1584455194_9d08671f63.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null /* Uri */, context, Audioplayer_1584455194_9d08671f63_PlaylistManager.class);
		result.putExtra("com.galrirex.musicals.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its timestamp.
		result.putExtra("com.galrirex.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		final PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs;
		
		// Reads the persisted status rather than the instance field, so callers outside the
		// service can use it; UNKNOWN is returned when the key was never written.
		prefs = context.getSharedPreferences("com.galrirex.musicals.Audioplayer_1584455194_9d08671f63.PlaylistManager", Context.MODE_PRIVATE);
		// A stored string that names no constant makes valueOf throw IllegalArgumentException.
		return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status;

		status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status;

		status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called.
		return Audioplayer_1584455194_9d08671f63_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1584455194_9d08671f63_PlaylistManager.loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is the writer made by savePlaylist, so it is left alone;
		// otherwise a pending or running loader is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs on the main thread while onHandleIntent may
		// still be busy with an earlier intent on the worker thread.
		if (intent != null && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The intent is still passed on and queued, including CANCEL, which reaches the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action;

			action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				String filename;
				Playlist playlist;
				long maxAgeInMilliSecs;
				
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.galrirex.musicals.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				maxAgeInMilliSecs = intent.getLongExtra("com.galrirex.musicals.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !("".equals(filename))) {
					// A cancel that arrived before this point skips loading entirely.
					playlist = cancelled ? null : loadPlaylist(filename, maxAgeInMilliSecs);
					// The flag and the loader or expander state are both checked because a cancel
					// can land mid-load; the expander may be one left from an earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result means loadPlaylist left a status such as STALE, NOT_FOUND or
					// ERROR_LOADING, which the not-loaded broadcast carries so receivers can tell
					// why.
					if (playlist != null) {
						final Intent playlistLoadedIntent;

						playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed load keeps the earlier playlist
						// for EXPAND and SAVE.
						loadedPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.galrirex.musicals.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedIntent.putExtra("com.galrirex.musicals.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(playlistLoadedIntent);
					}
					else {
						final Intent playlistNotLoadedIntent;
						
						playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.galrirex.musicals.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.galrirex.musicals.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist playlist, expandedPlaylist = null;
				String expandedPlaylistFilename = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String[] files, titles, descriptions, trackTypes;
				boolean saveExpandedPlaylist;
				
				setStatus(PlaylistStatus.EXPANDING);
				playlist = loadedPlaylist;
				if (playlist != null) {
					final Resources resources;
					// Each id must name a string-array resource, since all four are passed to
					// getStringArray below.
					filesResId = intent.getIntExtra("com.galrirex.musicals.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.galrirex.musicals.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.galrirex.musicals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.galrirex.musicals.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					expandedPlaylistFilename = intent.getStringExtra("com.galrirex.musicals.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					saveExpandedPlaylist = !(("".equals(expandedPlaylistFilename))) && intent.getBooleanExtra("com.galrirex.musicals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null && (resources = getResources()) != null) {
						// Stored in the field before building so a CANCEL on the main thread can
						// reach it during addTracks and build.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist keeps the loaded playlist's title, author,
						// description and artwork.
						expander.title = playlist.title;
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.artworkUrl = playlist.artworkUrl;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; loadedPlaylist is then replaced so a later
						// SAVE writes the expanded list.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent playlistExpandedIntent;
						
						playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra("com.galrirex.musicals.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(playlistExpandedIntent);
						// Saving happens after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist)
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist was loaded, so the error carries neither a filename nor a
					// playlist id.
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				String filename;
				Playlist playlist;
				
				setStatus(PlaylistStatus.SAVING);
				playlist = loadedPlaylist;
				filename = intent.getStringExtra("com.galrirex.musicals.PlaylistManager.extra.FILENAME");
				// A null playlist or a null or empty filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// The cancel was already acted on in onStartCommand.
				;
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist result = null;
		long timePlaylistFileStale = 0;
		
		// Kept in the field so onStartCommand and onDestroy can cancel it while open or read is
		// running.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return result;
		try {
			timePlaylistFileStale = System.currentTimeMillis();
			loader.open(this, filename);
			if (!(loader.isCancelled() || loader.isInvalid())) {
				// Age is now minus the file's timestamp: for now 1,000,000 and timestamp 900,000
				// the age is 100,000 ms, fresh under a 86,400,000 limit.
				timePlaylistFileStale = timePlaylistFileStale - loader.timestamp;
				// A negative age, meaning a timestamp in the future, also counts as stale; a max
				// age of 0 or less skips the check.
				if (maxAgeInMilliSecs > 0 && (timePlaylistFileStale < 0 || timePlaylistFileStale > maxAgeInMilliSecs)) { // stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} else if (loader.isInvalid()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // else loading was cancelled
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !("".equals(playlistFilename))) { 
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field keeps the SAVING check in onDestroy from cancelling this
			// write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.write(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad arguments or on an IOException from write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts in this process; the preferences feed the static getters.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs;

		prefs = getSharedPreferences("com.galrirex.musicals.Audioplayer_1584455194_9d08671f63.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor;

			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name /* "STATUS" */, status.name());
				// Commit writes synchronously, so the status is stored before the broadcast that
				// follows.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent;

		intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read from the field, so setStatus must run before this call.
		intent.putExtra("com.galrirex.musicals.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.galrirex.musicals.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.galrirex.musicals.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent;
		
		intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent only after write succeeded and the status became SAVED.
		intent.putExtra("com.galrirex.musicals.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
}
