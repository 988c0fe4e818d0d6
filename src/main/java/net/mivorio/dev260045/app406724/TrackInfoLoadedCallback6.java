/*
 * Callback that, on receiving track info, removes dialog 3 and clears the owner's pending track.
 * It fills the owner's track-info fields from the item's title and description and from the info's
 * artist, album and year. It then resets the scroll, marks the info as showing, refreshes the
 * options menu and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoLoadedCallback6 implements TrackInfoCallback {
    final Radio77547 owner;
    final AudioItem item;

    TrackInfoLoadedCallback6(Radio77547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Track info found
        this.owner.removeDialog(3);
        Radio77547.clearPendingTrack(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with blank artist, album and year; shoutcast is
        // always blank.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio77547.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Radio77547.refreshOptionsMenu(this.owner);
        this.owner.showDialog(2);
    }
}
