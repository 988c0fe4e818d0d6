/*
 * Ends a tag lookup for one AudioItem on a Radio77550: it removes dialog 3, cancels the show-track
 * timer, fills the fields, updates the text view and prepares and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77550TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.cancelShowTrackTimer();
        radio.trackInfoTitle = item.title;
        // With a null TrackInfo, artist, album and year are blank; title and description come from
        // the item either way.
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
        radio.displayTrackInfoTextViewDelayed();
        radio.showingTrackInfo = true;
        // Prepared only after showingTrackInfo is set to true and just before showDialog(2).
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
    
    Radio77550TrackInfoCallback(Radio77550 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    final Radio77550 radio;
    final AudioItem item;
}
