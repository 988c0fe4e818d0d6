/*
 * Completes a track info lookup for an item. It closes dialog 3, sets the title and description
 * from the item, and takes artist, album and year from the result, or blanks them when the result
 * is null. Unlike ShowTrackInfoRunnable, it resets refresh state after applying the fields and
 * before opening dialog 2.
 */
package net.mivorio.dev260045.app406724;

/**
 * Callback that fills in and shows the track info dialog once the track info lookup is done
 */
final class TrackInfoLoadedCallback3 implements TrackInfoCallback {
  final Radio77523 owner;
  final AudioItem item;
  TrackInfoLoadedCallback3(Radio77523 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.clearTrackInfoState();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoAlbum=
      owner.trackInfoArtist=
      owner.trackInfoYear="";
    }
    owner. trackInfoShoutcast = "";
    owner. trackInfoDescription = item.description;
    owner. applyTrackInfoFields();
    owner. showingTrackInfo = true;
    owner. resetRefreshState();
    owner. showDialog(2);
  }
}
