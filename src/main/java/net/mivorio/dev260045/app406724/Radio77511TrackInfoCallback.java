/*
 * Turns a track lookup result for one item into Radio77511's track info dialog. It removes dialog
 * 3, clears the pending track, writes title and description from the item and artist, album and
 * year from the result, blanks the shoutcast field, resets the scroll and sets showingTrackInfo,
 * then refreshes the options menu before showDialog(2).
 */
package net.mivorio.dev260045.app406724;

final class Radio77511TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio77511 activity;
  final AudioItem item;

  Radio77511TrackInfoCallback(Radio77511 paramRadio77511, AudioItem paramAudioItem)
  {
    this.activity = paramRadio77511;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Radio77511.clearPendingTrack(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result means nothing was found; the three result fields then become empty strings
    // rather than null.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio77511.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Radio77511.refreshOptionsMenu(this.activity);
    this.activity.showDialog(2);
  }
}
