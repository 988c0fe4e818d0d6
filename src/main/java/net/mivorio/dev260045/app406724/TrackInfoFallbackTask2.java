package net.mivorio.dev260045.app406724;

final class TrackInfoFallbackTask2 implements Runnable {
    final Radio77547 owner;
    final AudioItem item;

    TrackInfoFallbackTask2(Radio77547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // No track info found
        this.owner.removeDialog(3);
        Radio77547.clearPendingTrack(this.owner);
        Radio77547.refreshOptionsMenu(this.owner);
        // Same display as the null-info case of TrackInfoLoadedCallback6, but both owner calls here
        // run before the fields are set.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio77547.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
