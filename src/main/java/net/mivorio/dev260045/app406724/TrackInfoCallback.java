package net.mivorio.dev260045.app406724;

/**
 * Receives the tags of a file or asset track; info is null when nothing was found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
