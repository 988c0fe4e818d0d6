package net.mivorio.dev260045.app406724;

final class Radio77513BlankInfoRunnable implements java.lang.Runnable
{
    final Radio77513 radio;
    final AudioItem item;

    Radio77513BlankInfoRunnable(Radio77513 radio, AudioItem item)
    {
        this.radio=radio;
        this.item=item;
    }

    /**
     * Sets the same fields as Radio77513TrackInfoCallback when no track info is available. Only title and url
     * are kept and the rest are blanked before dialog 2 is shown.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio77513.clearPendingTrack(radio);
        Radio77513.refreshOptionsMenu(radio);
        radio.trackTitle = this.item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackComment = "";
        radio.trackUrl = this.item.uri;
        Radio77513.resetTrackInfoScroll(radio);
        radio.trackInfoAvailable = true;
        radio.showDialog(2);
    }
}
