/*
 * Fills and shows dialog 2 for an item without looked-up metadata: it closes dialog 3, resets
 * owner state, keeps only title and description, and blanks artist, album, year and shoutcast
 * before applying the fields.
 */
package net.mivorio.dev260045.app406724;

final class ShowTrackInfoRunnable implements Runnable {
  final Radio77523 owner;
  final AudioItem item;
  ShowTrackInfoRunnable(Radio77523 owner, AudioItem item){
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfoState();
    owner.resetRefreshState();
    owner.trackInfoTitle = item.title;
    owner.trackInfoAlbum=
        owner.trackInfoArtist=
        owner.trackInfoYear=""; // No track info
    owner.trackInfoShoutcast = ""; // No shoutcast metadata
    owner.trackInfoDescription = item.description;
    owner.applyTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
