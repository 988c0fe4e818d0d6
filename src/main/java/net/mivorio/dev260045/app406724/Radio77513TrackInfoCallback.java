package net.mivorio.dev260045.app406724;

final class Radio77513TrackInfoCallback implements TrackInfoCallback
{
    final Radio77513 radio;
    final AudioItem item;

    Radio77513TrackInfoCallback(Radio77513 radio, AudioItem item)
    {
        this.radio=radio;
        this.item=item;
    }

    /**
     * Fills the track fields from the item and trackinfo, then replaces dialog 3 with dialog 2. A
     * null trackinfo leaves artist, album and year empty, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio77513.clearPendingTrack(radio);
        radio.trackTitle = this.item.title;
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackComment = "";
        radio.trackUrl = this.item.uri;
        Radio77513.resetTrackInfoScroll(radio);
        radio.trackInfoAvailable = true;
        Radio77513.refreshOptionsMenu(radio);
        radio.showDialog(2);
    }
}
