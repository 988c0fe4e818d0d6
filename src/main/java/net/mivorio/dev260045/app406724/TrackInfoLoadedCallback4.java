/*
 * Fills the Radio77524 track fields from the retrieved TrackInfo and from the item, refreshes the
 * display and then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app406724;

/**
 * Listener called when track info has been retrieved for display
 */
final class TrackInfoLoadedCallback4 implements TrackInfoCallback {

    private final Radio77524 outer;
    private final AudioItem item;

    TrackInfoLoadedCallback4(Radio77524 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopRefreshProgress();
        outer.trackTitle = item.title;
        // A null TrackInfo still opens the dialog: artist, album and year become empty strings,
        // while the title and description still come from the item.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoDisplay();
        outer.showingTrackInfo = true;
        // Called after the fields are set and the display is refreshed, so anything it triggers
        // can read the new values.
        outer.notifyTrackInfoChanged();
        outer.showDialog(2);
    }
}
