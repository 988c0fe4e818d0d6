/*
 * Shows track info for the item with no lookup data. After dialog 3 is removed and the service
 * disconnected, showTrackInfo runs before any field is set; only title and description come from
 * the item, and setTrackInfoImage and the showingTrackInfo flag both precede showDialog(2).
 */
package net.mivorio.dev260045.app406724;

final class Radio254400BlankInfoRunnable implements Runnable {
    final Radio254400 radio;
    final AudioItem item;
    Radio254400BlankInfoRunnable(Radio254400 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.disconnectFromService();
        // showTrackInfo refreshes the options menu; the dialog is filled from these fields in
        // onPrepareDialog when showDialog(2) runs.
        radio.showTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio
                            .setTrackInfoImage();
                    radio.showingTrackInfo = true;
                    radio.showDialog(2);
    }
}
