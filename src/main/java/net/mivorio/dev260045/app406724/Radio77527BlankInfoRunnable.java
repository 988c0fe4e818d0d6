/*
 * Shows track info for an item that has no metadata. It sets the title from the item and the
 * description to its URI, blanks the artist, album, year and shoutcast fields, and replaces dialog
 * 3 with dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77527BlankInfoRunnable implements Runnable {
    final Radio77527 radio;
    final AudioItem item;

    Radio77527BlankInfoRunnable(Radio77527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the pending track cleared before the fields are set and dialog 2
        // is shown.
        radio.removeDialog(3);
        Radio77527.clearPendingTrack(radio);
        Radio77527.refreshOptionsMenu(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.uri;
        Radio77527.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
