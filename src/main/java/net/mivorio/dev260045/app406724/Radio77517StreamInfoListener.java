/*
 * Passes MetadataTask outcomes to Radio77517. A result goes with the stored track to
 * onTrackInfoReady; an error with code -3 or -1 saves its text in lastBadHtml, and other codes are
 * ignored.
 */
package net.mivorio.dev260045.app406724;

final class Radio77517StreamInfoListener implements MetadataTask.ResultListener {
    final AudioItem track;
    final Radio77517 radio;

    Radio77517StreamInfoListener(Radio77517 radio77517, AudioItem audioitem) {
        radio = radio77517;
        track = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        Radio77517.onTrackInfoReady(radio, track, trackinfo2);
    }
}
