/*
 * Applies a finished track-info lookup to Radio77518. Dialog 3 is removed and the pending request
 * cleared. Title and description come from the stored AudioItem, artist, album and year from
 * trackInfo, and shoutcast is blanked. The scroll offset is reset, and the menu refresh and dialog
 * 2 follow once showingTrackInfo is set.
 */
package net.mivorio.dev260045.app406724;

final class Radio77518TrackInfoCallback implements TrackInfoCallback
{
    final Radio77518 radio;

    final AudioItem m_audioItem;
    
    Radio77518TrackInfoCallback(final Radio77518 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.m_audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio77518.clearPendingTrack(this.radio);
        this.radio.trackInfoTitle = this.m_audioItem.title;
        // With no trackInfo the three detail fields become empty strings rather than keeping
        // values from an earlier lookup.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.m_audioItem.description;
        Radio77518.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio77518.refreshOptionsMenu(this.radio);
        this.radio.showDialog(2);
    }
}
