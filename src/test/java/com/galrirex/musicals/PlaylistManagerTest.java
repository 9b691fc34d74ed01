/*
 * Drives the playlist manager service with action intents through AndroidHost and waits on the
 * broadcast that ends each action. It then checks the results in three places: the stored status,
 * the manager's static current playlist and AudioService's playlist. Broadcasts collects the five
 * ending names under PREFIX + "broadcast.", and tests clear it before awaiting a name an earlier
 * action in the same test also ended on. The cancel tests start intents and await broadcasts
 * separately so they can act while work is under way.
 */
package com.galrirex.musicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** PlaylistManager driven by intents, as the screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action and broadcast names hang off the manager's own prefix, while extras use the fixed
     * EXTRA key prefix.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "example.musicals.PlaylistManager.extra.";

    private final AndroidHost host = new AndroidHost();
    private final Broadcasts broadcasts = new Broadcasts(host, PREFIX + "broadcast.",
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");

    /**
     * The current playlist is static on PlaylistManager, so without this reset one test's playlist
     * would reach the next, and the tests that expect no playlist would not fail as they should.
     */
    @Before
    public void forgetThePlaylist() {
        PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds an explicit intent for the PlaylistManager class with no data URI; for example
     * action("SAVE") gives the action PREFIX + "action.SAVE".
     */
    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, host.app, PlaylistManager.class);
    }

    /** Runs the intent and returns the broadcast that ends it. */
    private Intent run(Intent intent, String endingBroadcast) {
        host.start(intent);
        return broadcasts.await(endingBroadcast);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(host.app);
    }

    private void writeFile(String name, String content) throws Exception {
        writeFile(host.app, name, content);
    }

    /**
     * Writes UTF-8 into the app's private files, the place where a load given a bare filename such
     * as "old.json" finds it.
     */
    private static void writeFile(Context context, String name, String content) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A playlist long enough that a load of it is still running when a cancel comes. */
    static void writeBigPlaylist(Context context, String name) throws Exception {
        // Builds 100000 entries of the form {"title": "tN"}, with a comma before every entry but
        // the first.
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < 100000; i++) {
            tracks.append(i == 0 ? "" : ",").append("{\"title\": \"t").append(i).append("\"}");
        }
        writeFile(context, name, "{\"musicalsPlaylist\": 1, \"timestamp\": 1, \"tracks\": [" + tracks + "]}");
    }

    /**
     * The four resource arrays supply the tracks to add, FILENAME names the save target, and
     * SAVE_AFTER_EXPANDING decides whether a save follows the expand.
     */
    private Intent expandIntent(boolean save) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void expandSavesAFileThatLoadsBackWithTheAddedTracks() {
        // The base playlist holds one track, and the expand should end with four, so three come
        // from the resource arrays.
        Playlist base = new Playlist("p1", "Base");
        base.tracks.add(new AudioItem("Old", "old.mp3", "kept", "audio"));
        PlaylistManager.setCurrentPlaylist(base);

        Intent expanded = run(expandIntent(true), "PLAYLIST_EXPANDED");
        assertEquals("p1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(4, AudioService.playlist.tracks.size());
        // With saving on, a PLAYLIST_SAVED broadcast naming the file follows the expanded one.
        assertEquals("list.json", broadcasts.await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The base still has one track, so the expand built a separate playlist rather than adding
        // to the object set as current.
        assertEquals(1, base.tracks.size());

        // Clearing the current playlist makes the following load read the saved file instead of
        // reusing memory.
        PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(PlaylistManager.createLoadIntent(host.app, "list.json"), "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals(4, current.tracks.size());
        // The original track stays first, and the added tracks follow in resource order with their
        // path and description.
        assertEquals("Old", current.tracks.get(0).title);
        assertEquals("Track 1", current.tracks.get(1).title);
        assertEquals("track_1.mp3", current.tracks.get(1).path);
        assertEquals("The first track", current.tracks.get(1).description);
        assertEquals(current, AudioService.playlist);
    }

    @Test
    public void loadsThatFindNoPlaylistSayWhy() throws Exception {
        // A missing file gives NOT_FOUND both in the broadcast extra and in the stored status.
        Intent missing = run(PlaylistManager.createLoadIntent(host.app, "missing.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        broadcasts.clear();
        // With MAX_AGE_MILLISECS at 60000, a timestamp of 1000 counts as too old, so the load ends
        // STALE.
        writeFile("old.json", "{\"musicalsPlaylist\": 1, \"timestamp\": 1000, \"id\": \"old\"}");
        Intent stale = run(PlaylistManager.createLoadIntent(host.app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // with no age limit the same file loads
        run(PlaylistManager.createLoadIntent(host.app, "old.json"), "PLAYLIST_LOADED");

        broadcasts.clear();
        // The file is valid JSON but has no playlist marker, so the load fails with ERROR_LOADING
        // and the status stops reporting loading.
        writeFile("notes.json", "{\"shopping\": [\"milk\"]}");
        Intent invalid = run(PlaylistManager.createLoadIntent(host.app, "notes.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", invalid.getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));

        // A LOAD with no FILENAME extra ends on ERROR rather than PLAYLIST_NOT_LOADED, but it
        // carries the same ERROR_LOADING status.
        Intent noName = run(action("LOAD"), "ERROR");
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() {
        // No current playlist exists (the @Before reset), so the expand has nothing to work on and
        // fails.
        Intent expand = run(expandIntent(true), "ERROR");
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        broadcasts.clear();
        // A save without a playlist fails as well, and the check below shows that it wrote no
        // file.
        Intent save = run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), "ERROR");
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelDuringALoadEndsItCancelled() throws Exception {
        // A load of 100000 tracks runs long enough for the wait below to poll up to 5000 ms and
        // see the loading status before the cancel arrives.
        writeBigPlaylist(host.app, "big.json");
        host.start(PlaylistManager.createLoadIntent(host.app, "big.json"));
        assertTrue(host.waitFor(() -> PlaylistManager.isLoadingOrExpanding(host.app), 5000));
        host.start(action("CANCEL"));
        // The cancel ends the load with an ERROR broadcast carrying CANCELLED_LOADING, it never
        // broadcasts PLAYLIST_LOADED, and it sets no playlist.
        Intent cancelled = broadcasts.await("ERROR");
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last("PLAYLIST_LOADED"));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anExpandAfterACancelEndsCancelledOnce() {
        // Here the cancel arrives before any work, so it must take effect on the expand that
        // follows.
        PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Base"));
        host.start(action("CANCEL"));
        // reaches the same instance: the host ends the stopped service only when it next runs
        host.start(expandIntent(false));
        // The test waits until the status leaves both UNKNOWN and EXPANDING, then settles so any
        // late broadcast would arrive before exactly one ERROR is counted.
        assertTrue(host.waitFor(() -> status() != PlaylistStatus.UNKNOWN
                && status() != PlaylistStatus.EXPANDING, 5000));
        host.settle();
        assertEquals(1, broadcasts.count("ERROR"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // Each row holds a stored status followed by the expected isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding; for example LOADING gives false, true,
        // false.
        String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
                {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] c : cases) {
            // Writes the status straight into the manager's preferences under STATUS, and commit
            // writes it at once, before the queries read it.
            host.app.getSharedPreferences("example.musicals.Audioplayer_1584457346_3145e9a9e7.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            // The status name is the assertion message, so a failure names its row.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), PlaylistManager.isExpanding(host.app));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(c[0], Boolean.parseBoolean(c[3]), PlaylistManager.isSavingOrExpanding(host.app));
        }
        // SAVED, the last row written, reads back through readStatus as the enum value.
        assertEquals(PlaylistStatus.SAVED, status());
    }
}
