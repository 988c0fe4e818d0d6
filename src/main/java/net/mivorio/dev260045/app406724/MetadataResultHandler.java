/*
 * Forwards a metadata task's outcome to the Radio77541 activity: a result is shown for the stored
 * item, while error text is stored on the activity only for codes -3 and -1.
 */
package net.mivorio.dev260045.app406724;

final class MetadataResultHandler implements MetadataTask.ResultListener {

    final Radio77541 radio;
    final AudioItem item;

    MetadataResultHandler(Radio77541 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only results with code -3 or -1 keep the returned text
        if (code != -3 && code != -1) {
            return;
        }
        radio.lastBadHtml = html;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

}
