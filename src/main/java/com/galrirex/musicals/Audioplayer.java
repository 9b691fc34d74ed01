package com.galrirex.musicals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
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

    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView trackList;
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
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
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

    void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackList.getAdapter().notifyDataSetChanged();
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
            title.setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
