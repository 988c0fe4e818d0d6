/*
 * Fills Radio77527's track-info fields from a TrackInfo result, with the title and description
 * taken from the item. It then clears the pending track, refreshes the options menu and replaces
 * dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77527TrackInfoCallback implements TrackInfoCallback {
    final Radio77527 radio;
    final AudioItem item;

    Radio77527TrackInfoCallback(Radio77527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio77527.clearPendingTrack(radio);
        radio.trackTitle = item.title;
        // A null result blanks the artist, album and year, so values from the previous track are
        // not shown.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The shoutcast field is always cleared here, and the item's URI is used as the
        // description.
        radio.trackShoutcast = "";
        radio.trackDescription = item.uri;
        Radio77527.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77527.refreshOptionsMenu(radio);
        radio.showDialog(2);
    }

}
