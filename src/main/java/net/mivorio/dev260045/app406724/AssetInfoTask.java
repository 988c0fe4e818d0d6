/*
 * Reads the tags of one asset track with MediaMetadataRetriever, leaves the tag reading and the
 * retriever's release to StreamInfoTask, and passes the resulting TrackInfo to the callback given
 * at construction.
 */
package net.mivorio.dev260045.app406724;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only params[0] is read; a RuntimeException while reading turns the result into null,
        // which onPostExecute passes to the callback unchanged.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            StreamInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
