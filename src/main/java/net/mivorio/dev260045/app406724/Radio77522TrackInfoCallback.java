/*
 * Finishes a track lookup for Radio77522: it closes dialog 3, clears the pending lookup, fills the
 * screen's track info fields from the item and the result, resets the scroll and the options menu,
 * and opens dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77522TrackInfoCallback implements TrackInfoCallback {
    final Radio77522 radio;
    final AudioItem item;
    Radio77522TrackInfoCallback(Radio77522 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio77522.clearPendingTrack(radio);
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77522.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77522.refreshOptionsMenu(radio);
        radio.showDialog(2);
    }
}
