package net.mivorio.dev260045.app406724;

final class Radio77517BlankInfoRunnable implements Runnable {
    final AudioItem track;
    final Radio77517 radio;

    Radio77517BlankInfoRunnable(Radio77517 radio77517, AudioItem audioitem) {
        radio = radio77517;
        track = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio77517.clearPendingTrack(radio);
        // Only title and description are known on this path. The other fields are cleared, and
        // refreshOptionsMenu runs before they are filled.
        Radio77517.refreshOptionsMenu(radio);
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio77517.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
