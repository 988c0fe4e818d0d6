/*
 * Takes a MetadataTask outcome for one AudioItem on a Radio77550; a result goes with the item to
 * showTrackInfo.
 */
package net.mivorio.dev260045.app406724;

final class Radio77550StreamInfoListener implements MetadataTask.ResultListener {
    @Override
    public final void onError(String errorUrl, int errorType) {
        // Only codes -3 and -1 store the given string, in lastBadUrl; other codes leave it
        // unchanged.
        if (errorType == -3 || errorType == -1)
            radio.lastBadUrl = errorUrl;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
    
    Radio77550StreamInfoListener(Radio77550 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    final Radio77550 radio;
    final AudioItem item;
}
