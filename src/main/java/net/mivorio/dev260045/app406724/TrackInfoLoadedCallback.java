/*
 * Receives a TrackInfo and shows it in dialog 2 after closing dialog 3 and stopping progress.
 * Title and description always come from the AudioItem, while artist, album and year come from the
 * TrackInfo, or are empty strings when it is null. The shoutcast field is always cleared before
 * the text is rebuilt.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio167882 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio167882 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.stopTrackInfoProgress();

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.buildTrackInfoText();
        radio.showingTrackInfo = true;
        radio.updateRefreshAction();
        radio.showDialog(2);
    }
}
