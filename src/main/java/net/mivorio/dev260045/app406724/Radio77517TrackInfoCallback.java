package net.mivorio.dev260045.app406724;

final class Radio77517TrackInfoCallback implements TrackInfoCallback {
    final AudioItem track;
    final Radio77517 this$0;

    Radio77517TrackInfoCallback(Radio77517 radio77517, AudioItem audioitem) {
        this$0 = radio77517;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio77517.clearPendingTrack(this$0);
        // Title and description always come from the track. Artist, album and year fall back to
        // empty strings when no info arrives, so no values from an earlier track remain.
        this$0.trackInfoTitle = track.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        Radio77517.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        Radio77517.refreshOptionsMenu(this$0);
        this$0.showDialog(2);
    }
}
