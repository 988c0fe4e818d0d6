/*
 * Shows the track info dialog for an item with no fetched details: it closes dialog 3, drops the
 * pending lookup, fills only title and description from the item, blanks the other fields and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77522BlankInfoRunnable implements Runnable {
    final Radio77522 radio;
    final AudioItem item;

    Radio77522BlankInfoRunnable(Radio77522 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio77522.clearPendingTrack(radio);
        Radio77522.refreshOptionsMenu(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77522.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
