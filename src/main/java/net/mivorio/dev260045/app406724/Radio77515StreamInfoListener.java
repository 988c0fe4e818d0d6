/*
 * Receives the outcome of a MetadataTask for Radio77515. A result is forwarded with the stored
 * item to the activity's static onTrackInfoReady; an error of type -3 or -1 records its url in
 * lastBadUrl, and any other type leaves that field unchanged.
 */
package net.mivorio.dev260045.app406724;

final class Radio77515StreamInfoListener implements MetadataTask.ResultListener {
    final Radio77515 radio;
    final AudioItem item;

    Radio77515StreamInfoListener(Radio77515 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int type) {
        if (type == -3 || type == -1) {
            radio.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        Radio77515.onTrackInfoReady(this.radio, this.item, info);
    }
}
