/*
 * Shows dialog 2 for the item with title and description from it. Artist, album and year come from
 * the TrackInfo, or are empty when it is null, and the labels are updated before the flag is set.
 */
package net.mivorio.dev260045.app406724;

final class Radio77533TrackInfoCallback implements TrackInfoCallback {
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.resetTrackInfoFields();
    outer.trackTitle = item.title;
    if (trackInfo != null) {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.updateTrackLabels();
    outer.showingTrackInfo = true;
    // The view refresh comes after the labels and flag here; the blank-info runnable refreshes
    // before writing any field.
    outer.refreshTrackInfoView();
    outer.showDialog(2);
  }

  Radio77533TrackInfoCallback(Radio77533 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  final Radio77533 outer;
  final AudioItem item;
}
