/*
 * Reads artist, album, year and genre tags off the main thread with MediaMetadataRetriever and
 * passes the result to a TrackInfoCallback on the UI thread. doInBackground picks the data source
 * by URI scheme, read fills a TrackInfo, and release frees the retriever whether or not reading
 * succeeded. A failed source and a source without tags both reach the callback as null.
 */
package net.mivorio.dev260045.app406724;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (http/https) or local file track.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first parameter is used, so execute must be given at least one string.
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote URIs use the overload that takes request headers, here an empty map; any
            // other string is passed on as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened surfaces as a RuntimeException from setDataSource,
            // and it ends as the same null result as an untagged file.
            return null;
        } finally {
            // Runs on both the return path and the exception path, so the retriever is released
            // once per task.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask skips this after cancel, so the callback may get null but never hears from a
        // cancelled lookup.
        callback.onTrackInfo(info);
    }

    /** Artist, album, year (or date) and genre; null when none of them is there. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null)
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Example: a file with only a genre tag still returns an object whose other three fields
        // are null; null is returned only when all four are missing.
        if (info.artist == null && info.album == null && info.year == null && info.genre == null)
            return null;
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // IOException must be caught because release declares it; any failure here is dropped
            // so it cannot replace the result already computed.
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
