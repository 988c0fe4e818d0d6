/*
 * Shows dialog 2 for the item after removing dialog 3 and clearing the track info. Title and
 * description come from the item, artist, album and year come from the TrackInfo or are empty when
 * it is null, and shoutcast is always emptied.
 */
package net.mivorio.dev260045.app406724;

final class Radio77538TrackInfoCallback implements TrackInfoCallback {

    final Radio77538 radio;

    final AudioItem item;

    Radio77538TrackInfoCallback(Radio77538 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();

        this.radio.trackInfoTitle = this.item.title;
        // Each branch sets all three fields, so nothing from an earlier track remains.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoView();
        this.radio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog follows the view refresh; the blank-info runnable calls it
        // before any field is written.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
