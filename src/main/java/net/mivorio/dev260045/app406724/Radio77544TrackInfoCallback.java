/*
 * Ends a tag lookup for one AudioItem on a Radio77544: it removes dialog 3, resets the state,
 * fills the info fields, updates the views and prepares and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77544TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Radio77544 radio;
    final /* synthetic */ AudioItem item;

    Radio77544TrackInfoCallback(Radio77544 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.infoTitle = item.title;
        // With a null TrackInfo, artist, album and year are blank; title and description come from
        // the item either way.
        if (info != null) {
            radio.infoArtist = info.artist;
            radio.infoAlbum = info.album;
            radio.infoYear = info.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
