/*
 * Checks the background metadata tasks against a local station server and Robolectric's metadata
 * retriever shadow. MetadataTask reads a station's status for a stream URL and reports through
 * ResultListener, either onResult with a TrackInfo2 or onError with the URL and a negative code.
 * StreamInfoTask and AssetInfoTask read tags from a URL, path or asset descriptor and pass a
 * TrackInfo to a TrackInfoCallback. Each test starts a task, then finish waits for its background
 * work and idles the main looper, so the callbacks have filled the test's fields before the
 * asserts run.
 */
package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private static final String STREAM = "http://localhost:8000/radio77508";

    /**
     * These four fields are written only by the callbacks and stay at their defaults until a task
     * delivers something.
     */
    private TrackInfo2 result;
    private String errorUrl;
    private int errorCode;
    private TrackInfo trackInfo;

    private final MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }

        @Override
        public void onResult(TrackInfo2 info) {
            result = info;
        }
    };

    /** Waits for the started task's background work, then delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work ends, but the result callback is posted to the
        // main looper, so without the idle() that follows the fields would still be unset.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HttpURLConnection listen(String url) throws Exception {
        // Opens a real connection and reads a first chunk so the server counts a listener; the
        // connection stays open until the caller disconnects it.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getInputStream();
        assertTrue(in.read(new byte[417]) > 0);
        return c;
    }

    @Test
    public void liveStatusReflectsOpenStreams() throws Exception {
        StationServer.start(8000);
        HttpURLConnection first = listen(STREAM);
        HttpURLConnection second = listen("http://localhost:8000/radio77509");
        // The finally block closes both listeners even if the task throws, so they do not stay
        // counted by the server in later tests.
        try {
            finish(new MetadataTask(listener).execute(STREAM));
        } finally {
            first.disconnect();
            second.disconnect();
        }
        assertEquals(0, errorCode);
        // Two connections are open, one on each stream, and both are expected to be counted in
        // currentListeners.
        assertEquals(2, result.currentListeners);
        assertEquals(1, result.online);
        assertTrue(result.peakListeners >= 2);
        assertEquals(32, result.maxListeners);
        assertEquals(1, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // The expected title names the second stream opened, radio77509, not the URL handed to the
        // task; the title is passed as the failure message for easier diagnosis.
        assertTrue(result.getSongTitle(), result.getSongTitle().startsWith("Radio 77509 - Silence"));
    }

    @Test
    public void errorCodes() throws Exception {
        StationServer.start(8000);
        try {
            StationServer.setStatusPage(StationServer.StatusPage.OFF);
            finish(new MetadataTask(listener).execute(STREAM));
            // With the status page switched off, the expected code is -1; a page that is not a
            // status line gives -3, and a port with nothing listening gives -2.
            assertEquals(-1, errorCode);
            assertEquals(STREAM, errorUrl);

            StationServer.setStatusPage(StationServer.StatusPage.WEB_PAGE);
            finish(new MetadataTask(listener).execute(STREAM));
            assertEquals(-3, errorCode);
        } finally {
            // Restores the default status page even if an assert fails, so later tests see the
            // normal status line.
            StationServer.setStatusPage(StationServer.StatusPage.STATUS_LINE);
        }
        // Binding port 0 gets a free port from the system; closing the socket again leaves a port
        // with nothing listening, so the connection is refused.
        ServerSocket free = new ServerSocket(0);
        String closed = "http://localhost:" + free.getLocalPort() + "/radio1";
        free.close();
        finish(new MetadataTask(listener).execute(closed));
        assertEquals(-2, errorCode);
        assertEquals(closed, errorUrl);
        // Only onError has run in this test instance, so result is still null.
        assertNull(result);
    }

    @Test
    public void fileTagsFromRetriever() throws Exception {
        TrackInfoCallback callback = info -> trackInfo = info;
        String url = "http://localhost:8000/radio77508.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DATE, "2001");
        finish(new StreamInfoTask(callback).execute(url));
        assertEquals("Artist", trackInfo.artist);
        assertEquals("2001", trackInfo.year);

        finish(new StreamInfoTask(callback).execute("/sdcard/untagged.mp3"));
        // trackInfo still held the first result, so null here shows the callback was called with
        // null for an untagged path, not skipped.
        assertNull(trackInfo);

        File file = File.createTempFile("silence", ".wav");
        new FileOutputStream(file).close();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The metadata is registered under the same descriptor, offset 0 and length 0 as the asset
        // passed to the task, which is how the shadow finds "Album" for it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        finish(new AssetInfoTask(callback).execute(afd));
        assertEquals("Album", trackInfo.album);
    }
}
