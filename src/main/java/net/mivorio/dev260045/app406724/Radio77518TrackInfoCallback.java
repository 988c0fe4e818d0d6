package net.mivorio.dev260045.app406724;

/**
 * Fills the track info fields for one audio item, then closes dialog 3 and shows dialog 2.
 */
final class Radio77518TrackInfoCallback implements TrackInfoCallback
{
    final Radio77518 this$0;

    final AudioItem m_audioItem;
    
    Radio77518TrackInfoCallback(final Radio77518 radio, final AudioItem audioItem) {
        this.this$0 = radio;
        this.m_audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio77518.clearPendingTrack(this.this$0);
        this.this$0.trackInfoTitle = this.m_audioItem.title;
        // Without track info, artist, album and year become empty strings rather than keeping the
        // previous item's values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared on every call, with or without track info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.m_audioItem.description;
        Radio77518.resetTrackInfoScroll(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio77518.refreshOptionsMenu(this.this$0);
        this.this$0.showDialog(2);
    }
}
