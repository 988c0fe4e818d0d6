/*
 * Opens the track details dialog 2 using only the item's own title and description, with artist,
 * album, year and shoutcast set to empty strings, after removing dialog 3 and stopping the refresh
 * progress.
 */
package net.mivorio.dev260045.app406724;

/**
 * Displays blank track details
 */
final class TrackInfoFallbackTask implements Runnable {

    private final Radio77524 outer;
    private final AudioItem item;

    TrackInfoFallbackTask(Radio77524 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopRefreshProgress();
        outer.notifyTrackInfoChanged();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoDisplay();
        // The fields are filled and the display refreshed before dialog 2 is shown, so it opens
        // with these values.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
