/*
 * Tests track info as the screen shows it, using a playlist of one track that the screen loads at
 * start. Each test long-presses that track's row and sees a progress dialog with id 3 appear. Then
 * either an AlertDialog titled with the track replaces it, with lines for artist, album, genre,
 * comment and path, or an error toast appears and the screen's downloadMessage records the
 * failure. Tracks come from a TrackServer or a local file, and every test creates a server because
 * @After closes it.
 */
package com.galrirex.musicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Track info as the user asks for it: a long press on a track's row. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final AndroidHost host = new AndroidHost();
    private TrackServer server;
    private Audioplayer screen;

    @After
    public void stopServer() {
        server.close();
    }

    /** Starts the screen on a playlist of the one track and long-presses its row. */
    private void longPress(String path) {
        // PlaylistLoader writes the playlist to Audioplayer.PLAYLIST_FILENAME, the file the screen
        // loads when it starts.
        Playlist playlist = new Playlist("p", "Tracks");
        playlist.tracks.add(new AudioItem("The track", path, "", "audio"));
        try {
            new Playlist.PlaylistLoader(playlist).write(host.app, Audioplayer.PLAYLIST_FILENAME);
        } catch (Exception e) {
            // longPress declares no checked exceptions, so a write failure becomes a test failure
            // here.
            throw new AssertionError(e);
        }
        screen = Robolectric.buildActivity(Audioplayer.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.track_list);
        // The row appears only once the screen has loaded the playlist, so the test runs the host
        // for up to 10000 ms until it is laid out.
        assertTrue(host.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 10000));
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The long press shows the progress dialog with id 3 at once, before any fetch completes.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
    }

    private String trackInfoDialog() {
        // The info dialog is ready once the latest dialog is no longer the progress one, and by
        // then dialog 3 has been removed.
        assertTrue(host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("The track", shadowOf((AlertDialog) dialog).getTitle().toString());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void taggedTrackShowsItsTags() throws Exception {
        server = new TrackServer();
        server.files.put("/tagged.mp3", TrackServer.taggedMp3("Song", "The Artist", "The Album", "Jazz"));
        longPress(server.url("/tagged.mp3"));
        String info = trackInfoDialog();
        // The comment line is empty because taggedMp3 sets no comment.
        assertTrue(info, info.contains("Artist: The Artist\nAlbum: The Album\nGenre: Jazz\nComment: \n"));
        // The path is the last line and is the track's URL as given.
        assertTrue(info, info.endsWith("Path: " + server.url("/tagged.mp3")));
    }

    @Test
    public void localTrackShowsItsTags() throws Exception {
        server = new TrackServer();
        File local = new File(host.app.getFilesDir(), "local.mp3");
        // The same tag bytes are read from a file on disk instead of over HTTP.
        Files.write(local.toPath(), TrackServer.taggedMp3("Song", "Local Artist", "Local Album", "Rock"));
        longPress(local.getPath());
        assertTrue(trackInfoDialog().startsWith("Artist: Local Artist\nAlbum: Local Album\nGenre: Rock\n"));
    }

    @Test
    public void trackWithoutTagsShowsTitleAndPathAlone() throws Exception {
        server = new TrackServer();
        server.files.put("/plain.mp3", TrackServer.mp3(null));
        longPress(server.url("/plain.mp3"));
        // Without a tag every field is empty, and the message is exactly the five lines ending in
        // the path.
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \nPath: " + server.url("/plain.mp3"),
                trackInfoDialog());
    }

    @Test
    public void unreachableTrackGivesTheErrorToast() throws Exception {
        server = new TrackServer();
        // Closing the server before the long press leaves nothing listening on the port, so the
        // fetch fails with a connection error.
        String url = server.url("/gone.mp3");
        server.close();
        longPress(url);
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // removed from the screen (Robolectric's removeDialog drops it without dismissing it)
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(screen.downloadMessage, screen.downloadMessage.contains("ConnectException"));
    }

    @Test
    public void trackTheServerRefusesGivesTheErrorToast() throws Exception {
        server = new TrackServer();
        // "/missing.mp3" is not in the server's files, so it answers 404, and the message starts
        // with the status line.
        longPress(server.url("/missing.mp3"));
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.downloadMessage, screen.downloadMessage.startsWith("404 Not Found: "));
    }

    @Test
    public void onlyFailureCodesAreKeptAsTheDownloadMessage() throws Exception {
        server = new TrackServer();
        screen = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // Feeds the listener statuses directly: the refused status is kept, and the later FETCHING
        // status does not overwrite it.
        TrackInfoDownloadListener listener = new TrackInfoDownloadListener(screen, new AudioItem("t", "p", "", ""));
        listener.onStatus("404 Not Found", Downloader.STATUS_REFUSED);
        listener.onStatus("fetching", Downloader.STATUS_FETCHING);
        assertEquals("404 Not Found", screen.downloadMessage);
    }
}
