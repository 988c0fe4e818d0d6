/*
 * Passes a MetadataTask result for the item to radio.showTrackInfoDialog. An error keeps the
 * returned html in lastBadHtml only for the codes listed below.
 */
package net.mivorio.dev260045.app406724;

final class Radio77538StreamInfoListener implements MetadataTask.ResultListener {

    final Radio77538 radio;

    final AudioItem item;

    Radio77538StreamInfoListener(Radio77538 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            // Only -3 and -1 store the html; every other code leaves lastBadHtml unchanged, since
            // there is no default case.
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 metadata) {
        this.radio.showTrackInfoDialog(this.item, metadata);
    }
}
