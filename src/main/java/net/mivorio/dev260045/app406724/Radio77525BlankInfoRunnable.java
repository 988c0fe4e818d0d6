/*
 * Opens dialog 2 for an item when no lookup result exists. Only the item's own title and
 * description are shown, and every other track field is cleared.
 */
package net.mivorio.dev260045.app406724;

final class Radio77525BlankInfoRunnable implements Runnable {

    Radio77525BlankInfoRunnable(Radio77525 radio77525, AudioItem audioitem) {
        owner = radio77525;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshProgress();
        // Runs before the fields are filled in. The callback variant calls it after them.
        owner.refreshTrackInfoDisplay();
        owner.trackTitle = item.title;
        // Artist, album, year and shoutcast are emptied so values from an earlier track do not
        // linger.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoText();
        // Set before showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio77525 owner;

    final AudioItem item;
}
