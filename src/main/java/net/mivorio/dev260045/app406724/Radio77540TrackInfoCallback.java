/*
 * Ends a tag lookup for one AudioItem on a Radio77540: it drops dialog 3, clears the pending
 * track, fills the track-info fields, refreshes the options menu and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77540TrackInfoCallback implements TrackInfoCallback
{
  final Radio77540 radio;
  final AudioItem item;
  
  Radio77540TrackInfoCallback(final Radio77540 radio, final AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  	{
  		// Now show what we have
  		radio.removeDialog(3);
		Radio77540.clearPendingTrack(radio);
		radio.trackInfoTitle = item.title;
  		// A null result leaves artist, album and year blank; title and description come from the
  		// item whatever the tags hold.
  		if (trackInfo != null)
  		{
  			radio.trackInfoArtist = trackInfo.artist;
  			radio.trackInfoAlbum = trackInfo.album;
  			radio.trackInfoYear = trackInfo.year;
  		}
  		else
  		{
  			radio.trackInfoArtist = "";
  			radio.trackInfoAlbum = "";
  			radio.trackInfoYear = "";
  		}
  		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77540.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
  		Radio77540.refreshOptionsMenu(radio);
  		radio.showDialog(2);
  	}
}
