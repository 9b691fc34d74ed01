package com.galrirex.musicals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the tracks of the current playlist in an adaptive grid.
 */
public class Audioplayer extends Activity
{
    /** The playlist file in the app's files dir. */
    static final String PLAYLIST_FILENAME = "playlist.json";
    private static final int GRID_SPAN_COUNT = 1;
    private static final String PLAYLIST_BROADCAST_PREFIX = PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String PLAYLIST_EXTRA_PREFIX = "example.musicals.PlaylistManager.extra.";
    private static final String TAG = "Audioplayer";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCHING_TRACK_INFO = 3;

    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView trackList;

    // the track info that dialog 2 shows
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    private String infoText;
    /** A request for dialog 2 stands: its info is filled in. */
    boolean trackInfoReady;
    /** What the Downloader said last of a failed fetch. */
    String downloadMessage;

    /** The audio cache, once bound. */
    private AudioCacheService audioCache;
    /** The cache file of the listed playlist. */
    private String cacheFilename;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            selectCacheFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /** Set once the shipped playlist is asked for, so a failed expand is not asked for again. */
    private boolean expandRequested;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action)
                    || (PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
                showTracks(PlaylistManager.getCurrentPlaylist());
            } else if (!expandRequested) {
                expandShippedPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, GRID_SPAN_COUNT));
        trackList.setAdapter(new TrackAdapter());

        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PLAYLIST_BROADCAST_PREFIX + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        startService(new Intent("com.example.musicals.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        if (PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(PlaylistManager.getActionPrefix() + "action.CANCEL", null,
                    this, PlaylistManager.class));
        }
        super.onDestroy();
    }

    /** Where no playlist file can be used: an empty playlist expanded by the shipped tracks. */
    private void expandShippedPlaylist() {
        expandRequested = true;
        PlaylistManager.setCurrentPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
        startService(new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                .putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    /** Dialog 3 while the track is fetched; its tags then come to dialog 2. */
    void requestTrackInfo(AudioItem item) {
        showDialog(DIALOG_FETCHING_TRACK_INFO);
        new Downloader(this, new TrackInfoDownloadListener(this, item)).download(item.path);
    }

    /**
     * Takes a fetched track, on the Downloader's thread: reads its tags and hands them to the
     * metadata callback; a file with no readable tags gets the blank info, and nothing fetched
     * the error toast, each on the UI thread.
     */
    static void onTrackFetched(Audioplayer owner, AudioItem item, TrackInfo2 fetched) {
        if (fetched == null) {
            Log.w(TAG, "No track info for " + item.path + ": " + owner.downloadMessage);
            owner.runOnUiThread(new TrackInfoErrorTask(owner));
            return;
        }
        TrackInfo trackInfo = TrackInfo.read(fetched.file);
        if (trackInfo == null) {
            owner.runOnUiThread(new BlankTrackInfoTask(owner, item));
        } else {
            owner.runOnUiThread(() -> new TrackInfoDialogCallback(owner, item).onMetadata(trackInfo));
        }
    }

    /** Puts the info fields into dialog 2's text. */
    static void updateTrackInfoText(Audioplayer owner) {
        owner.infoText = owner.getString(R.string.track_info, owner.infoArtist, owner.infoAlbum,
                owner.infoGenre, owner.infoComment, owner.infoPath);
    }

    /** Ends the request under way: no dialog 2 stands until its info is filled in again. */
    static void endTrackInfoRequest(Audioplayer owner) {
        owner.trackInfoReady = false;
    }

    /** Drops the dialog 2 made before, so that the next one is made with the new info. */
    static void removeTrackInfoDialog(Audioplayer owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_FETCHING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.fetching_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == DIALOG_TRACK_INFO && trackInfoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Lists the playlist's tracks, and makes its cache file current. */
    void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            cacheFilename = "audiocache_" + playlist.id;
            selectCacheFile();
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    /** Makes the listed playlist's cache file the audio cache's current one. */
    private void selectCacheFile() {
        if (audioCache != null && cacheFilename != null) {
            audioCache.setCurrentFile(cacheFilename);
        }
    }

    /** Downloads the track into the audio cache. */
    void downloadTrack(AudioItem item) {
        startService(new Intent("com.example.musicals.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
                .putExtra("com.example.musicals.extra.FROM_URI", item.path));
    }

    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_row, parent, false);
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView title = holder.itemView.findViewById(R.id.track_title);
            final AudioItem item = tracks.get(position);
            title.setText(item.title);
            title.setOnClickListener(v -> downloadTrack(item));
            title.setOnLongClickListener(v -> {
                requestTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
