/*
 * Shows dialog 2 for one AudioItem on a Radio77550 without tags: it cancels the show-track timer,
 * and only the item's title and description are filled while the rest stay blank.
 */
package net.mivorio.dev260045.app406724;

final class Radio77550BlankInfoRunnable implements Runnable {
    final Radio77550 radio;
    final AudioItem item;

    Radio77550BlankInfoRunnable(Radio77550 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelShowTrackTimer();
        // Here prepareTrackInfoDialog runs before the fields are set, whereas
        // Radio77550TrackInfoCallback calls it after.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.displayTrackInfoTextViewDelayed();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
