/*
 * Runnable for one Radio77549 and AudioItem that closes dialog 3 and opens dialog 2 showing only
 * the item's title and description. Artist, album, year and Shoutcast are set empty so values from
 * a previous track are not shown.
 */
package net.mivorio.dev260045.app406724;

final class Radio77549BlankInfoRunnable implements Runnable {
    final Radio77549 radio;
    final AudioItem item;

    Radio77549BlankInfoRunnable(Radio77549 activity, AudioItem item) {
        super();
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.showTrackInfoPanel();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Runs after all fields are set so the views match them.
        this.radio.updateTrackInfoViews();
        // Set before showDialog(2), so the dialog opens with the flag already true.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
