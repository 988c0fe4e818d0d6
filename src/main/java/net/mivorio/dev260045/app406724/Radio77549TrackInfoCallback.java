/*
 * Callback for one Radio77549 and AudioItem that puts a track lookup result into the activity's
 * track fields and opens dialog 2. The item supplies title and description, and the TrackInfo
 * supplies artist, album and year.
 */
package net.mivorio.dev260045.app406724;

final class Radio77549TrackInfoCallback implements TrackInfoCallback {
    final Radio77549 radio;
    final AudioItem item;

    Radio77549TrackInfoCallback(Radio77549 activity, AudioItem item) {
        super();
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null info means there is no lookup data, and empty strings replace the previous
        // track's artist, album and year.
        if(info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // Shoutcast text is cleared on every call, whatever the lookup returned.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Fields are assigned before this call so the views show the new track's values.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showTrackInfoPanel();
        this.radio.showDialog(2);
    }
}
