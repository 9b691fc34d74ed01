/*
 * Drives AudioCacheService as the screen does: actions arrive as intents through
 * AndroidHost.start, other calls go straight to the bound service, and results are read from the
 * recorded local broadcasts and the service's item state. Before each test the service is started,
 * given a cache file of its own and left to settle, while a TrackServer serves the bytes a test
 * puts in it. The last test works on an AudioCacheMap alone.
 */
package com.galrirex.musicals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService driven by intents and its bound API, as the screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Each broadcast action is this prefix plus a name, such as DOWNLOADED; each extra key is
     * EXTRA plus a name, such as TO_PATH.
     */
    private static final String BROADCAST = "com.example.musicals.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.musicals.extra.";

    /**
     * Field initializers run in order: the host's constructor resets LocalBroadcastManager, so
     * Broadcasts must register after it or its receiver would sit on the dropped instance.
     */
    private final AndroidHost host = new AndroidHost();
    private final Broadcasts broadcasts = new Broadcasts(host, BROADCAST, "DOWNLOADING", "DOWNLOADED",
            "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED");
    private TrackServer server;
    private AudioCacheService cache;
    private String cacheFile;

    @Before
    public void startTheCache() throws Exception {
        server = new TrackServer();
        cache = host.service(AudioCacheService.class);
        // host.start calls onStartCommand at once on this thread; settle then pumps until 400 ms
        // pass with nothing run, at most 10 s.
        host.start(action("START"));
        // a name of its own each test: the registry of cache maps outlives a test
        cacheFile = "cache_" + server.url("").hashCode();
        cache.setCurrentFile(cacheFile);
        host.settle();
        // Start-up broadcasts are dropped, so counts in each test cover only its own actions.
        broadcasts.clear();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Intent action(String name) {
        return new Intent("com.example.musicals.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    private String serve(String path, byte[] content) {
        server.files.put(path, content);
        return server.url(path);
    }

    private void download(String url) {
        // Only asks for the download; the outcome arrives later as a broadcast, found with
        // Broadcasts.await.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        byte[] song = TrackServer.mp3(null);
        String url = serve("/song.mp3", song);
        download(url);
        Intent downloaded = broadcasts.await("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(file.getPath(), cache.getItemPath(url));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getItem(url).status);
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        String url = serve("/kept.mp3", TrackServer.mp3(null));
        download(url);
        File file = new File(broadcasts.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // With the server emptied, a second fetch would find nothing, so an ALREADY_IN_CACHE reply
        // with the same path shows the cache answered from disk.
        server.files.clear();

        download(url);
        assertEquals(file.getPath(), broadcasts.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // nothing to download: the notification goes again
        assertTrue(shadowOf(cache).isForegroundStopped());

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(file.getPath(), broadcasts.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // The item outlives the delete, reset to READY.
        assertEquals(CacheItem.DownloadStatus.READY, cache.getItem(url).status);
    }

    @Test
    public void aFailedOrRefusedDownloadEndsInError() throws Exception {
        String missing = server.url("/missing.mp3");
        download(missing);
        // An unserved path fails with the server's 404 text in the FILE extra, and the item is
        // left in ERROR.
        assertEquals("404 Not Found", broadcasts.await("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.DownloadStatus.ERROR, cache.getItem(missing).status);

        broadcasts.clear();
        String page = serve("/page.mp3", "<html></html>".getBytes());
        // The refusal message names the media type without its charset parameter.
        server.types.put("/page.mp3", "text/html; charset=utf-8");
        download(page);
        assertEquals("Refused content type text/html", broadcasts.await("ERROR").getStringExtra(EXTRA + "FILE"));
        assertFalse(cache.isCached(page));
        // The item still has a path, but nothing was left on disk there.
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertNull(broadcasts.last("DOWNLOADED"));
    }

    @Test
    public void aCancelledQueuedDownloadIsNotFetched() throws Exception {
        // A one-second delay keeps the first download busy, so the second is still QUEUED when it
        // is cancelled.
        server.delayMillis = 1000;
        String first = serve("/first.mp3", TrackServer.mp3(null));
        String queued = serve("/queued.mp3", TrackServer.mp3(null));
        download(first);
        download(queued);
        host.pump();
        assertEquals(CacheItem.DownloadStatus.QUEUED, cache.getItem(queued).status);
        cache.cancelDownload(queued);
        assertTrue(host.runUntil(() -> cache.getItem(queued).status == CacheItem.DownloadStatus.CANCELLED, 10000));
        broadcasts.await("DOWNLOADED");
        // Exactly one DOWNLOADED, from the first track: the cancelled one was never fetched.
        assertEquals(1, broadcasts.count("DOWNLOADED"));
        assertFalse(cache.isCached(queued));
    }

    @Test
    public void foregroundIsHeldUntilTheLastDownloadEnds() throws Exception {
        server.delayMillis = 300;
        download(serve("/one.mp3", TrackServer.mp3(null)));
        download(serve("/two.mp3", TrackServer.mp3(null)));
        broadcasts.await("DOWNLOADED");
        // After the first of two 300 ms downloads the other is still pending, so the foreground
        // notification stays; it goes only once both are done.
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertTrue(host.runUntil(() -> broadcasts.count("DOWNLOADED") == 2, 10000));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        String key = "http://127.0.0.1/saved.mp3";
        cache.updateItem(key, 50, CacheItem.DownloadStatus.DOWNLOADING);
        host.start(action("SAVE_CACHE"));
        assertEquals(cacheFile, broadcasts.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath(cacheFile).exists());

        // Progress is changed after the save, so the 50 read back shows LOAD_CACHE replaced it
        // from the file.
        cache.setItemProgress(key, 10);
        host.start(action("LOAD_CACHE"));
        assertEquals(cacheFile, broadcasts.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(50, cache.getItem(key).progress);
    }

    @Test
    public void onlyIfChangedSavesOnlyAChangedCache() throws Exception {
        host.start(action("SAVE_CACHE"));
        broadcasts.await("SAVED");
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // No broadcast is expected here, so settle, not await, lets the unchanged save run before
        // counting.
        host.settle();
        assertEquals(1, broadcasts.count("SAVED"));

        // The pause puts the change at a later millisecond than the first save.
        Thread.sleep(5);
        cache.setItemStatus("http://127.0.0.1/changed.mp3", CacheItem.DownloadStatus.QUEUED);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(host.runUntil(() -> broadcasts.count("SAVED") == 2, 10000));
    }

    @Test
    public void mergeAndDeleteTakesAnotherCacheFile() throws Exception {
        // Capacity 10 and no eviction listener; the map is written into the app's files dir, where
        // mergeAndDelete finds it by name.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://127.0.0.1/other.mp3", "/tmp/other.mp3");
        other.setDownloaded("http://127.0.0.1/other.mp3", true);
        File otherFile = host.app.getFileStreamPath("other_cache");
        other.writeTo(otherFile);

        cache.mergeAndDelete("other_cache");
        assertEquals("other_cache", broadcasts.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://127.0.0.1/other.mp3"));
        // The merged file may be deleted after the LOADED broadcast, so the test polls for it.
        assertTrue(host.runUntil(() -> !otherFile.exists(), 5000));

        cache.mergeAndDelete("missing_cache");
        host.settle();
        // A missing file sends no LOADED and is recorded as a true flag named notfound_ plus the
        // file name in the service's preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_missing_cache", false));
        assertEquals(1, broadcasts.count("LOADED"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        server.delayMillis = 500;
        String url = serve("/elsewhere.mp3", TrackServer.mp3(null));
        download(url);
        host.pump();
        // The current file is switched while the delayed download runs.
        cache.setCurrentFile(cacheFile + "_next");
        Intent downloaded = broadcasts.await("DOWNLOADED");
        assertFalse(cache.containsItem(url));
        // The finished download is recorded in the map file that was current when it began, not in
        // the new one.
        AudioCacheMap recorded = AudioCacheMap.readFrom(host.app.getFileStreamPath(cacheFile), 10);
        assertTrue(recorded.isDownloaded(url));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), recorded.getPath(url));
    }

    @Test
    public void pastItsCapacityTheMapPushesOutTheLeastUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity two; the listener records each pushed-out key with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("cached", ".mp3");
            map.setPath("k" + i, files[i].getPath());
            map.setDownloaded("k" + i, true);
            if (i == 1) {
                // Reading k0 after k1 is added leaves k1 the least used, so adding k2 pushes out
                // k1: its file is deleted and the listener hears k1 true.
                map.getItem("k0");
            }
        }
        assertEquals(List.of("k1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.contains("k0") && map.contains("k2"));
    }
}
