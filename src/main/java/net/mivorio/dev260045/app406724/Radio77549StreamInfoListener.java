/*
 * Relays a MetadataTask outcome for one AudioItem to a Radio77549: a result goes with the item to
 * loadTrackInfo, and an error response may be stored in lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class Radio77549StreamInfoListener implements MetadataTask.ResultListener {
    final Radio77549 radio;
    final AudioItem item;

    Radio77549StreamInfoListener(Radio77549 activity, AudioItem item) {
        super();
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onError(String response, int code) {
        // only the responses for codes -3 and -1 are kept
        if (code != -3 && code != -1) {
            // Other codes return early and leave lastBadHtml as it was, including any earlier
            // response.
            return;
        }
        this.radio.lastBadHtml = response;
    }

    @Override
    public final void onResult(TrackInfo2 details) {
        this.radio.loadTrackInfo(this.item, details);
    }
}
