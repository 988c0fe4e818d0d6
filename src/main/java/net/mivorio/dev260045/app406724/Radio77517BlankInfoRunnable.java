package net.mivorio.dev260045.app406724;

final class Radio77517BlankInfoRunnable implements Runnable {
    final AudioItem track;
    final Radio77517 this$0;

    Radio77517BlankInfoRunnable(Radio77517 radio77517, AudioItem audioitem) {
        this$0 = radio77517;
        track = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio77517.clearPendingTrack(this$0);
        // Only title and description are known on this path. The other fields are cleared, and
        // refreshOptionsMenu runs before they are filled.
        Radio77517.refreshOptionsMenu(this$0);
        this$0.trackInfoTitle = track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        Radio77517.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
