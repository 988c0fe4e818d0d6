/*
 * Handles a MetadataTask outcome: a result goes to showTrackInfo with the stored item, while error
 * codes -1 and -3 only keep the returned HTML in lastTrackInfoHtml and other codes are ignored.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoResultListener implements MetadataTask.ResultListener {
    final Radio167882 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio167882 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int javaError) {
        switch (javaError) {
            case -1:
            case -3:
                radio.lastTrackInfoHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }
}
