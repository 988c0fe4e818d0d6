/*
 * Ends a tag lookup for one AudioItem on a Radio77545: it removes dialog 3, resets the track info,
 * fills the fields and updates the views, hides the refresh action and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77545TrackInfoCallback implements TrackInfoCallback {
    final Radio77545 owner;
    final AudioItem item;

    Radio77545TrackInfoCallback(Radio77545 radio77545, AudioItem audioitem) {
        this.owner = radio77545;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year, which matches what
        // Radio77545BlankInfoRunnable sets.
        if (trackinfo != null) {
            this.owner.trackInfoArtist = trackinfo.artist;
            this.owner.trackInfoAlbum = trackinfo.album;
            this.owner.trackInfoYear = trackinfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // The refresh action is hidden only after showingTrackInfo is set, whereas the blank
        // runnable hides it before the fields are filled.
        this.owner.hideRefreshAction();
        this.owner.showDialog(2);
    }
}
