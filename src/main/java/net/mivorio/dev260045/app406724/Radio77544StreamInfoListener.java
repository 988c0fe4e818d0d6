/*
 * Takes a MetadataTask outcome for one AudioItem on a Radio77544; a result goes with the item to
 * showTrackInfo.
 */
package net.mivorio.dev260045.app406724;

final class Radio77544StreamInfoListener implements MetadataTask.ResultListener {
    final /* synthetic */ Radio77544 radio;
    final /* synthetic */ AudioItem item;

    Radio77544StreamInfoListener(Radio77544 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String result, int resultCode) {
        // Codes -3 and -1 store the text in lastBadHtml; other codes are ignored and leave it
        // unchanged.
        if (resultCode == -3 || resultCode == -1) {
            radio.lastBadHtml = result;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
}
