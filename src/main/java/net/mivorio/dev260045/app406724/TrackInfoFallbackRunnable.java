/*
 * Shows track info built from the AudioItem alone: closes dialog 3, stops the progress, updates
 * the refresh action, takes title and description from the item, clears the other fields to empty
 * strings, rebuilds the text and opens dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio167882 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio167882 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoProgress();
        radio.updateRefreshAction();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.buildTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
