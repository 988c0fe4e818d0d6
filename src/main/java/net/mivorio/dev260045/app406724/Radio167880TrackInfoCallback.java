/*
 * Fills a Radio167880 screen's track info fields for one AudioItem: title and description come
 * from the item, while artist, album and year come from the result, or are empty strings when it
 * is null. It then copies them to the clipboard, marks the info as showing and replaces dialog 3
 * with dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio167880TrackInfoCallback implements TrackInfoCallback {
    final Radio167880 outer;
    final AudioItem item;

    Radio167880TrackInfoCallback(Radio167880 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.setTrackInfoFlags();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.copyTrackInfoToClipboard();
        outer.showingTrackInfo = true;
        outer.destroyDialog();
        outer.showDialog(2);
    }
}
