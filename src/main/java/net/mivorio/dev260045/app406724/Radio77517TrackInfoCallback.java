/*
 * Applies a finished track-info lookup for one Radio77517 track. It closes dialog 3 and clears the
 * pending request, takes title and description from the track and artist, album and year from the
 * info, and blanks shoutcast. It then resets the scroll offset, sets showingTrackInfo, refreshes
 * the options menu and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77517TrackInfoCallback implements TrackInfoCallback {
    final AudioItem track;
    final Radio77517 radio;

    Radio77517TrackInfoCallback(Radio77517 radio77517, AudioItem audioitem) {
        radio = radio77517;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio77517.clearPendingTrack(radio);
        radio.trackInfoTitle = track.title;
        // A null trackinfo sets the three detail fields to empty strings, so values from an
        // earlier lookup never remain; title and description still come from the track.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio77517.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77517.refreshOptionsMenu(radio);
        radio.showDialog(2);
    }
}
