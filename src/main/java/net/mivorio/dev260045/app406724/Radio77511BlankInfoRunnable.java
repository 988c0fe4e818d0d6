/*
 * Fills the activity's track-info fields for an AudioItem that has no extra details and opens
 * dialog 2. Before that, it removes dialog 3 and clears the pending track. Only the title and
 * description come from the item.
 */
package net.mivorio.dev260045.app406724;

final class Radio77511BlankInfoRunnable
  implements Runnable
{
  final Radio77511 activity;
  final AudioItem item;

  Radio77511BlankInfoRunnable(Radio77511 paramRadio77511, AudioItem paramAudioItem)
  {
    this.activity = paramRadio77511;
    this.item = paramAudioItem;
  }

  /**
   * Gives the same result as a null TrackInfo in Radio77511TrackInfoCallback, except that refreshOptionsMenu runs
   * before the fields are set.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio77511.clearPendingTrack(this.activity);
    Radio77511.refreshOptionsMenu(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast text are blanked so no values from an earlier track
    // remain.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio77511.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
