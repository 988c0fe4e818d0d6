/*
 * Takes the result of a track-info fetch for one AudioItem and writes it into the activity's
 * trackInfo fields. It removes dialog 3 and clears the pending track before the writes, then
 * refreshes the options menu and opens dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77512TrackInfoCallback implements TrackInfoCallback {
    final Radio77512 activity;
    final AudioItem audioItem;

    Radio77512TrackInfoCallback(Radio77512 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * When no info arrived, artist, album and year are blanked so values from an earlier track are
     * not shown. The shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio77512.clearPendingTrack(this.activity);
        // The title always comes from the item, even when track info is present. Only artist,
        // album and year are read from trackInfo.
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Radio77512.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // Unlike the blank-info runnable, the menu refresh comes after every field is set, just
        // before dialog 2 opens.
        Radio77512.refreshOptionsMenu(this.activity);
        this.activity.showDialog(2);
    }
}
