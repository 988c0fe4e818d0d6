/*
 * Removes dialog 3, clears the track info and prepares the dialog. It then writes the item's title
 * and description with the other four fields empty, refreshes the view and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77538BlankInfoRunnable implements Runnable {

    final Radio77538 radio;

    final AudioItem item;

    Radio77538BlankInfoRunnable(Radio77538 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The refresh runs once all six fields hold this item's values, so the view shows no
        // earlier data.
        this.radio.refreshTrackInfoView();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
