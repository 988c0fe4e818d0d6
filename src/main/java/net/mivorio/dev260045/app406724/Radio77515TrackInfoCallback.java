/*
 * Takes the result of a track-info lookup for one audio item and writes it into the activity, then
 * swaps dialog 3 for dialog 2. Title and description always come from the item, and artist, album
 * and year come from the result. A null result sets those three to empty strings so no values from
 * an earlier track remain.
 */
package net.mivorio.dev260045.app406724;

final class Radio77515TrackInfoCallback implements TrackInfoCallback {
    final Radio77515 radio;
    final AudioItem item;

    Radio77515TrackInfoCallback(Radio77515 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio77515.clearPendingTrack(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared here, whether or not info is present.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio77515.resetTrackInfoScroll(this.radio);
        // Set before showDialog(2).
        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, whereas Radio77515BlankInfoRunnable refreshes the
        // menu before any field changes.
        Radio77515.refreshOptionsMenu(this.radio);
        this.radio.showDialog(2);
    }
}
