package net.mivorio.dev260045.app406724;

final class Radio77542$16 implements TrackInfoCallback {
    final Radio77542 activity;
    final AudioItem item;

    Radio77542$16(Radio77542 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the results. A null trackInfo blanks
        // artist, album and year and keeps the item's title and description.
        activity.removeDialog(3);
        activity.clearRefreshState();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshMenus();
        activity.showDialog(2);
    }
}
