/*
 * Connects a MetadataTask for one item to Radio254400: a result is passed with the stored item to
 * radio.showTrackInfo.
 */
package net.mivorio.dev260045.app406724;

final class Radio254400StreamInfoListener implements MetadataTask.ResultListener {
    final Radio254400 radio;
    final AudioItem item;
    Radio254400StreamInfoListener(Radio254400 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String contents, int error) {
        switch (error) {
            // Case -3 has no break and falls through to -1, so both store the contents in
            // lastBadHtml; any other code does nothing.
            case -3:
            case -1:
                radio.lastBadHtml = contents;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio
                            .showTrackInfo(item, trackInfo);
    }
}
