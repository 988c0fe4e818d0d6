/*
 * Fills the outer activity's track-info fields from the item alone, blanking artist, album, year
 * and shoutcast, after clearing the pending track and refreshing the options menu, then replaces
 * dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio77536 outer; final AudioItem item;

    EmptyTrackInfoRunnable(Radio77536 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio77536.clearPendingTrack(outer);
        Radio77536.refreshOptionsMenu(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio77536.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
