/*
 * Fills Radio254400's track info fields from a lookup result, using empty artist, album and year
 * when the result is null, and shows dialog 2. Unlike the blank runnable, radio.showTrackInfo()
 * runs here only after the fields, the image and the showingTrackInfo flag are set, just before
 * showDialog(2).
 */
package net.mivorio.dev260045.app406724;

final class Radio254400TrackInfoCallback implements TrackInfoCallback {
    final Radio254400 radio;
    final AudioItem item;
    Radio254400TrackInfoCallback(Radio254400 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.disconnectFromService();
        radio.trackInfoTitle = item.title;
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio
                            .setTrackInfoImage();
                    radio.showingTrackInfo = true;
                            radio.showTrackInfo();
                    radio.showDialog(2);
    }
}
