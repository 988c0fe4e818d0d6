/*
 * Callback that, when a track-info lookup finishes, removes dialog 3, fills the Radio77541
 * track-info fields from the AudioItem's title and description and from the result's artist, album
 * and year, then enables the menu item and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Radio77541 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio77541 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        radio.removeDialog(3);
        radio.dismissTrackInfoDialogIfStale4();

        radio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so no earlier track's values remain.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.enableTrackInfoOptionsMenuItem();
        radio.showingTrackInfo = true;
        radio.nowPlayingTrackInfoHashIsDownloaded();
        radio.showDialog(2);
    }
}
