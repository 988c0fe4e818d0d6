/*
 * Checks AudioCacheService against the StationServer on port 8000: a full download that ends
 * pinned, sends the auto-play intent and is saved to and read back from the cache file; a delete
 * that returns the item to READY; a failed download that ends in ERROR with a local error
 * broadcast; a missing cache file that is reported once; and AudioCacheMap's path building. The
 * service works asynchronously, so every outcome is awaited with ServiceHost.waitFor for up to
 * 10000 ms.
 */
package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "audio_cache.dat";
    private static final String URI = "http://localhost:8000/radio77508.mp3";
    /**
     * 192 * 417 = 80064 bytes, and the download test compares the saved file's length with it
     * exactly.
     */
    private static final int FILE_BYTES = 192 * 417; // the station's five-second file

    private Application app;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        StationServer.start(8000);
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        cache = host.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The registry of caches is static and outlives the test's services.
        AudioCacheService.registerCache(CACHE, null);
    }

    @Test
    public void downloadEndsDownloadedSendsAutoPlayAndIsSavedAndLoadedBack() {
        // Request code 1 and flags 0 give an ordinary broadcast PendingIntent; the test later
        // looks for its action among the broadcasts the application sent.
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), 0);
        cache.selectCache(CACHE);

        assertTrue(cache.download(URI, false, true, autoPlay));
        // The wait needs both the DOWNLOADED state and the cache file on disk, so the state has
        // been saved before a fresh service tries to read it.
        assertTrue(host.waitFor(() -> cache.getItem(URI).state == CacheItem.CacheState.DOWNLOADED
                && app.getFileStreamPath(CACHE).exists(), 10000));

        File file = new File(cache.getPath(URI));
        assertEquals(FILE_BYTES, file.length());
        assertTrue(cache.getItem(URI).pinned);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        // A service started afresh reads the saved state back from the file.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCache(CACHE);
        assertTrue(host.waitFor(() -> fresh.isCached(URI), 10000));
        // The path read back equals the first file's absolute path, so the saved state keeps full
        // paths.
        assertEquals(file.getAbsolutePath(), fresh.getPath(URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(URI).state);
        assertTrue(fresh.getItem(URI).pinned);

        // Asked again, the cached track gives back the foreground that the request took.
        assertTrue(cache.download(URI, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteFileRemovesTheDownload() {
        cache.downloadFile(URI);
        assertTrue(host.waitFor(() -> cache.getItem(URI).state == CacheItem.CacheState.DOWNLOADED, 10000));
        File file = new File(cache.getPath(URI));
        assertTrue(file.exists());

        // deleteFile answers at once, while the file removal and the state change come later,
        // hence the wait.
        assertTrue(cache.deleteFile(URI));
        assertTrue(host.waitFor(() -> !file.exists() && cache.getItem(URI).state == CacheItem.CacheState.READY, 10000));
        assertFalse(cache.getItem(URI).pinned);
    }

    @Test
    public void failedDownloadEndsInErrorWithoutAFile() {
        String missing = "http://localhost:8000/missing.mp3";
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);

        cache.downloadFile(missing);
        // The missing URL still gets an item, now in ERROR, and getPath still yields a path; no
        // file may exist there, so nothing partial is left behind.
        assertTrue(host.waitFor(() -> cache.getItem(missing).state == CacheItem.CacheState.ERROR, 10000));
        assertFalse(new File(cache.getPath(missing)).exists());
        // Only the first error broadcast is checked: its FILE extra must be the URL, and an
        // ERROR_MESSAGE must be present.
        assertEquals(missing, errors.get(0).getStringExtra("net.mivorio.dev260045.app406724.extra.FILE"));
        assertNotNull(errors.get(0).getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE"));
    }

    @Test
    public void missingCacheFileGivesFileNotFoundAndIsNotAskedForAgain() {
        List<Intent> notFound = new ArrayList<>();
        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notFound.add(intent);
            }
        }, filter);

        // No file of this name is written by these tests, so the loader reports FILE_NOT_FOUND.
        cache.requestLoad("Radio77508_cache.dat");
        assertTrue(host.waitFor(() -> !notFound.isEmpty(), 10000));
        assertEquals("Radio77508_cache.dat", notFound.get(0).getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME"));
        // The default passed is false, so an absent MERGE_AND_DELETE extra fails this check just
        // as a false one would.
        assertTrue(notFound.get(0).getBooleanExtra("net.mivorio.dev260045.app406724.extra.MERGE_AND_DELETE", false));

        // The service marked the file as not found, so it starts no loader for it any more.
        cache.requestLoad("Radio77508_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void mapBuildsOnePathPerUriAndKnowsNothingOfAbsentUris() {
        AudioCacheMap map = new AudioCacheMap(null);
        String other = "http://example.invalid/other/radio77508.mp3";
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(URI));
        assertFalse(map.isCached(URI));
        assertEquals("", map.getPath(URI));

        String path = map.buildPath(URI);
        assertEquals(map.getDirectory() + "/radio77508.mp3", path);
        map.setPath(URI, path);
        // Once a path has been set for a URI, buildPath returns that same path.
        assertEquals(path, map.buildPath(URI));
        // A second URI with the same file name gets a different path that still ends in
        // radio77508.mp3, so these two URIs do not share a file.
        assertNotEquals(path, map.buildPath(other));
        assertTrue(map.buildPath(other).endsWith("radio77508.mp3"));
    }
}
