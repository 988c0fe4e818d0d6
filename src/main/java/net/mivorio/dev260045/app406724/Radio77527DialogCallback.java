/*
 * Receives MetadataTask results. It passes track info on to Radio77527.onTrackInfoReady, and for
 * error codes -3 and -1 it records the given name in lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class Radio77527DialogCallback implements MetadataTask.ResultListener {
    final Radio77527 radio;
    final AudioItem item;

    Radio77527DialogCallback(Radio77527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String name, int code) {
        switch (code) {
            // Only these two codes are recorded; any other code is ignored.
            case -3:
            case -1:
                radio.lastBadHtml = name;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        Radio77527.onTrackInfoReady(radio, item, info);
    }

}
