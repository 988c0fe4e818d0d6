/*
 * Runnable that opens the Radio77515 details dialog for an item with no fetched details. It drops
 * dialog 3, clears the pending request and refreshes the options menu, fills title and description
 * from the item with the other four fields blank, resets the scroll offset, sets showingTrackInfo
 * and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77515BlankInfoRunnable implements Runnable {
    final Radio77515 radio;
    final AudioItem item;

    Radio77515BlankInfoRunnable(Radio77515 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio77515.clearPendingTrack(this.radio);
        Radio77515.refreshOptionsMenu(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio77515.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
