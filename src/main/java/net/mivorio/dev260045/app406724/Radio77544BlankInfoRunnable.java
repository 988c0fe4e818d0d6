/*
 * Shows dialog 2 for one AudioItem on a Radio77544 with no tags: the state is reset, and only the
 * item's title and description are filled while the other fields are blank.
 */
package net.mivorio.dev260045.app406724;

final class Radio77544BlankInfoRunnable implements Runnable {
    final /* synthetic */ Radio77544 radio;
    final /* synthetic */ AudioItem item;

    Radio77544BlankInfoRunnable(Radio77544 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        // Here prepareTrackInfoDialog runs before the fields are set, whereas
        // Radio77544TrackInfoCallback calls it after.
        radio.prepareTrackInfoDialog();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
