/*
 * Receives file metadata for one item and copies it into the owner's track-info fields, taking the
 * title and description from the item itself, then marks the info as showing and opens dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77526TrackInfoCallback implements TrackInfoCallback {
  final Radio77526 owner;
  final AudioItem item;

  Radio77526TrackInfoCallback(Radio77526 paramRadio77526, AudioItem paramAudioItem) {
    owner = paramRadio77526;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Removes dialog 3 before the fields are filled and dialog 2 is shown.
    owner.removeDialog(3);
    Radio77526.clearPendingTrack(owner);
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (paramTrackInfo != null) {
      owner.trackInfoArtist = paramTrackInfo.artist;
      owner.trackInfoAlbum = paramTrackInfo.album;
      owner.trackInfoYear = paramTrackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio77526.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    Radio77526.refreshOptionsMenu(owner);
    owner.showDialog(2);
  }
}
