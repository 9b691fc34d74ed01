/*
 * Opens the Audioplayer screen under Robolectric with an AndroidHost doing the service side, and
 * checks the grid's layout manager and title, the listing and saving of tracks when no playlist
 * file exists, the cancel sent when the screen closes mid-load, and that tapping a track downloads
 * it into the audio cache.
 */
package com.galrirex.musicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest
{
    @Test
    public void startShowsTheTrackGrid() {
        // The host is built even when unused: its constructor lets the screen's bind to
        // AudioCacheService succeed and resets local broadcasts.
        new AndroidHost();
        Audioplayer screen = Robolectric.buildActivity(Audioplayer.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.track_list);
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals("Musicals", screen.getTitle().toString());
    }

    @Test
    public void startWithoutAPlaylistFileListsTheShippedTracksAndSavesThem() {
        AndroidHost host = new AndroidHost();
        Audioplayer screen = Robolectric.buildActivity(Audioplayer.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.track_list);
        // The list fills asynchronously, so the test pumps until its three items appear.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 3, 10000));
        assertEquals("Track 2", screen.tracks.get(1).title);
        assertTrue(host.runUntil(() -> PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED, 10000));
        assertTrue(screen.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void closingWhileTheListLoadsCancelsIt() throws Exception {
        AndroidHost host = new AndroidHost();
        PlaylistManagerTest.writeBigPlaylist(host.app, Audioplayer.PLAYLIST_FILENAME);
        ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        // Taking the queued load intent off Robolectric's list keeps pump from starting it, so the
        // test starts it itself once other work has run.
        Intent load = shadowOf(host.app).getNextStartedService();
        host.pump();
        host.start(load);
        // waitFor does not pump, so only the service's worker moves the status on.
        assertTrue(host.waitFor(() -> PlaylistManager.isLoadingOrExpanding(host.app), 5000));
        controller.pause().stop().destroy();
        // The next queued start is only read, not run: closing the screen must have asked for
        // CANCEL.
        assertEquals(PlaylistManager.getActionPrefix() + "action.CANCEL",
                shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void tapOnATrackDownloadsItIntoTheAudioCache() throws Exception {
        AndroidHost host = new AndroidHost();
        try (TrackServer server = new TrackServer()) {
            server.files.put("/tapped.mp3", TrackServer.mp3(null));
            Playlist playlist = new Playlist("tap", "Tap");
            playlist.tracks.add(new AudioItem("Tapped", server.url("/tapped.mp3"), "", "audio"));
            new Playlist.PlaylistLoader(playlist).write(host.app, Audioplayer.PLAYLIST_FILENAME);
            Audioplayer screen = Robolectric.buildActivity(Audioplayer.class).setup().get();
            RecyclerView list = screen.findViewById(R.id.track_list);
            assertTrue(host.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 10000));
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The same instance whose binder the host gave the screen, unless it was destroyed
            // since.
            AudioCacheService cache = host.service(AudioCacheService.class);
            assertTrue(host.runUntil(() -> cache.isCached(server.url("/tapped.mp3")), 10000));
            assertTrue(new File(cache.getItemPath(server.url("/tapped.mp3"))).exists());
        }
    }
}
