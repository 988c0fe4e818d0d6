/*
 * Receives a metadata task's outcome for one item: a result goes to Radio77522.onTrackInfoReady,
 * error codes -1 and -3 store the failing string in lastBadHtml, and other codes are ignored.
 */
package net.mivorio.dev260045.app406724;

final class Radio77522StreamInfoListener implements MetadataTask.ResultListener {
    final Radio77522 radio;
    final AudioItem item;
    Radio77522StreamInfoListener(Radio77522 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void onError(String metadata, int result) {
        if (result == -3 || result == -1) {
            radio.lastBadHtml = metadata;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Radio77522.onTrackInfoReady(radio, item, trackInfo);
    }
}
