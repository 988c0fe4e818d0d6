/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and stream
 * text empty, then drops dialog 3, marks the info as showing and opens dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77526BlankInfoRunnable implements Runnable {
  final Radio77526 owner;
  final AudioItem item;

  Radio77526BlankInfoRunnable(Radio77526 paramRadio77526, AudioItem paramAudioItem) {
    owner = paramRadio77526;
    item = paramAudioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio77526.clearPendingTrack(owner);
    Radio77526.refreshOptionsMenu(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio77526.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
