package net.mivorio.dev260045.app406724;

final class Radio77545BlankInfoRunnable implements Runnable {
    final Radio77545 owner;
    final AudioItem item;

    Radio77545BlankInfoRunnable(Radio77545 radio77545, AudioItem audioitem) {
        this.owner = radio77545;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Same result as a null trackinfo in Radio77545TrackInfoCallback. Artist, album and year are always
        // blank, and title and description come from the item.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
