/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Each stage records a PlaylistStatus both in the status field and in shared preferences under
 * "STATUS", so the static getStatus helpers can check progress from any component. The playlist
 * last loaded or expanded is kept in a static field, and expanding and saving work on whatever it
 * holds. A cancel intent is handled in onStartCommand on the main thread, which flags the running
 * loader or expander.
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
 * Queued intents are handled in order on one worker thread, while onStartCommand and onDestroy run
 * on the main thread; the volatile fields below are the state both threads touch.
 */
public class Audioplayer_1584456977_9e78225ae2_PlaylistManager extends IntentService
{

  /**
   * Used for both actions and broadcasts; getActionPrefix exposes it so other code can build or
   * match these names.
   */
  private final static String ACTION_PREFIX = "com.galrirex.musicals.Audioplayer_1584456977_9e78225ae2"
      + ".PlaylistManager.";

  // extras use a shorter prefix than actions and broadcasts
  private final static String EXTRA_PREFIX = "com.galrirex.musicals.PlaylistManager.";

  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * Names the shared-preferences file that holds the status, not a playlist file. Parameters and
   * locals called filename shadow it, so inside the load, save and handler code that name means
   * the playlist file from EXTRA_FILENAME.
   */
  static final String filename = "com.galrirex.musicals.Audioplayer_1584456977_9e78225ae2.PlaylistManager";

  /**
   * Static, so it is shared by every instance; successful LOAD and EXPAND replace it, and EXPAND
   * and SAVE read it.
   */
  private static Playlist currentPlaylist;

  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read however old
   * it is; without this extra, onHandleIntent would apply a one-day limit.
   */
  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent i = new Intent(ACTION_LOAD, null, ctx,
        Audioplayer_1584456977_9e78225ae2_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Reads the value setStatus last wrote, so it reflects the last stage any instance reached, even
   * after that instance is gone. With nothing stored it returns UNKNOWN, and valueOf throws if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(filename, 0);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Set by a cancel intent and never cleared, so every later load or expand handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Set by loadPlaylist and also by savePlaylist, which writes through a loader built from the
   * playlist; onStartCommand and onDestroy mark it cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name is given to the worker thread.
   */
  public Audioplayer_1584456977_9e78225ae2_PlaylistManager()
  {
    super("Audioplayer_1584456977_9e78225ae2_PlaylistManager");
  }

  /**
   * Carries the current status name so a receiver can tell which stage failed; the filename and
   * playlist id are added only when they are known.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      i.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Returns a playlist only when the file opens, is neither cancelled nor invalid, and is young
   * enough. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
   * LOADING in place when the loader was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    try
    {
      long timestamp = System.currentTimeMillis();
      loader.open(this, filename);
      if ((!loader.isCancelled()) && (!loader.isInvalid()))
      {
        long age = timestamp - loader.timestamp;
        // Example: with the default limit of 86400000 ms and a saved timestamp 90000000 ms old,
        // the age exceeds the limit and the result is STALE. A timestamp in the future gives a
        // negative age, also STALE, unless the limit is 0 or less.
        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
        {
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      else if (loader.isInvalid())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader field is reused here as the writer, which is why onDestroy leaves it alone while
    // the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;
    try
    {
      loader.write(this, filename);
      // SAVED is stored before the broadcast, so a receiver that calls getStatus already sees the
      // final state.
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // Reached only when write throws; on success the return above skips it.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(filename, 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so getStatus in another component sees the new value as
        // soon as this returns.
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not interrupted, because the loader then holds the playlist being
    // written.
    if (status != PlaylistStatus.SAVING)
      if ((loader != null) && ((loader.isRunning()) || (loader.isPending())))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();

    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Falls back to 86400000 ms (24 × 60 × 60 × 1000, one day) when the extra is absent;
      // createLoadIntent always sends 0.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAgeMillis);
      // A cancelled loader makes loadPlaylist return null without setting a status of its own.
      // This check turns that case into CANCELLED_LOADING before the not-loaded branch can report
      // it. The expander test also catches an expander cancelled during an earlier expand in this
      // instance.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) &&
          (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent i;
        i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast goes out, so receivers can fetch it
        // with getCurrentPlaylist; the intent carries only its id.
        Audioplayer_1584456977_9e78225ae2_PlaylistManager.setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
      }
      else
      {
        Intent i;

        i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status loadPlaylist left behind, such as STALE or NOT_FOUND, tells receivers why
        // nothing was loaded.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);

         return;
      }
    }
    else
    {
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the current playlist; when there is none, the outer else reports
        // ERROR_EXPANDING with no id.
        Playlist playlist = Audioplayer_1584456977_9e78225ae2_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename always turns saving off. A missing filename gives null, which is not
          // equal to "", so the flag is still read, and savePlaylist then rejects the null name
          // with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
              ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
          Playlist expandedPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The id and title go to the constructor and the other fields are copied, so the
              // expanded playlist keeps the original's identity while addTracks adds the tracks
              // named by the four string arrays.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] tracktypes = res.getStringArray(trackTypesResId);
              expander.description = playlist.description;
              expander.artworkUrl = playlist.artworkUrl;
              expander.author = playlist.author;
              expander.category = playlist.category;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
            }
          }
          // Checked after building because a cancel from the main thread can arrive while
          // addTracks runs; a cancelled expander overrides any result.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              Audioplayer_1584456977_9e78225ae2_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
              i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(i);
            }
            // Runs after the expanded broadcast and moves the status from EXPANDED to SAVING, then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      }
      else
      {
        if (ACTION_SAVE.equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          Playlist playlist = Audioplayer_1584456977_9e78225ae2_PlaylistManager.getCurrentPlaylist();
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // savePlaylist itself rejects a null playlist or an empty filename with ERROR_SAVING.
          savePlaylist(playlist, filename);
          return;
        }
        if (ACTION_CANCEL.equals(action))
        {
          // cancelling is handled in onStartCommand
          return;
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent == null)
      return super.onStartCommand(intent, flags, startId);
    String action = intent.getAction();
    if (ACTION_CANCEL.equals(action))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // Stopping the service leads to onDestroy, which repeats the cancel on the loader and
      // expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
