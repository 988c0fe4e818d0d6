/*
 * Removes dialog 3, then resets and refreshes the track-info view. It fills the track fields from
 * the item alone, with artist, album, year and shoutcast empty, updates the labels and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77533BlankInfoRunnable implements Runnable {
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.resetTrackInfoFields();
    outer.refreshTrackInfoView();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.updateTrackLabels();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  Radio77533BlankInfoRunnable(Radio77533 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  final Radio77533 outer;
  final AudioItem item;
}
