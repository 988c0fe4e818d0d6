/*
 * Closes dialog 3 and fills the activity's track info fields with only the item's title and
 * description, clearing the rest. It then copies them to the clipboard and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

/**
 * Shows the item's own title and description, with the other fields cleared.
 */
final class Radio167880BlankInfoRunnable implements Runnable {
    final Radio167880 outer;
    final AudioItem item;

    Radio167880BlankInfoRunnable(Radio167880 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.setTrackInfoFlags();
        outer.destroyDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs after every field is set, so the clipboard gets this item's values.
        outer.copyTrackInfoToClipboard();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
