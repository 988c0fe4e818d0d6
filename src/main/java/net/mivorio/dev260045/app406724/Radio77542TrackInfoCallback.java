/*
 * Ends a tag lookup for one AudioItem on a Radio77542: it removes dialog 3, clears the refresh
 * state, fills and binds the track-info fields and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77542TrackInfoCallback implements TrackInfoCallback {
    final Radio77542 activity;
    final AudioItem item;

    Radio77542TrackInfoCallback(Radio77542 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearRefreshState();
        activity.trackTitle = item.title;
        // With a null TrackInfo, artist, album and year are blank; title and description always
        // come from the item.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        // Menus are refreshed only after showingTrackInfo is set to true.
        activity.refreshMenus();
        activity.showDialog(2);
    }
}
