/*
 * Shows Radio77512's track info dialog for an item without a lookup: dialog 3 is removed, the
 * pending track cleared and the options menu refreshed first; then title and description come from
 * the item, artist, album, year and shoutcast are set to empty strings, and the scroll reset and
 * showingTrackInfo flag precede showDialog(2).
 */
package net.mivorio.dev260045.app406724;

final class Radio77512BlankInfoRunnable implements Runnable {
    final Radio77512 activity;
    final AudioItem audioItem;

    Radio77512BlankInfoRunnable(Radio77512 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio77512.clearPendingTrack(this.activity);
        Radio77512.refreshOptionsMenu(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Radio77512.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
