/*
 * Fills Radio77536's track-info fields from an AudioItem and the tags a lookup found, then
 * replaces dialog 3 with dialog 2 to show them.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoLoadedCallback5 implements TrackInfoCallback {
    final Radio77536 outer; final AudioItem item;

    TrackInfoLoadedCallback5(Radio77536 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The outer fields are filled in before
        // showDialog(2).
        outer.removeDialog(3);
        Radio77536.clearPendingTrack(outer);
        outer.trackInfoTitle = item.title;
        // When the info comes from StreamInfoTask.read, single tags can still be null, e.g. a file
        // with only a genre gives null artist, album and year here.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared on this path.
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        Radio77536.resetTrackInfoScroll(outer);

        outer.showingTrackInfo = true;

        Radio77536.refreshOptionsMenu(outer);
        outer.showDialog(2);
    }
}
