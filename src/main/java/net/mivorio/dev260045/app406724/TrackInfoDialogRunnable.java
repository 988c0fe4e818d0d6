/*
 * Runnable that fills the Radio77541 track-info fields from the AudioItem alone, setting artist,
 * album, year and shoutcast to empty strings, then enables the track-info menu item, marks it as
 * showing and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoDialogRunnable implements Runnable {

    final Radio77541 radio;
    final AudioItem item;

    TrackInfoDialogRunnable(Radio77541 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        radio.dismissTrackInfoDialogIfStale4();

        radio.nowPlayingTrackInfoHashIsDownloaded();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.enableTrackInfoOptionsMenuItem();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
