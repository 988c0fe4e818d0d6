/*
 * Fallback that shows dialog 2 for an item using only the item itself: the title and description
 * come from the item and the other track info fields are blanked.
 */
package net.mivorio.dev260045.app406724;

final class Radio77540BlankInfoRunnable implements Runnable
{
  final Radio77540 radio;
  final AudioItem item;
  
  Radio77540BlankInfoRunnable(final Radio77540 radio, final AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Same display as with no track info, except refreshOptionsMenu runs before the fields are filled.
   */
  @Override
  public final void run()
	  	{
	  		radio.removeDialog(3);
			Radio77540.clearPendingTrack(radio);
	  		Radio77540.refreshOptionsMenu(radio);
	  		radio.trackInfoTitle = item.title;
  			radio.trackInfoArtist = "";
  			radio.trackInfoAlbum = "";
  			radio.trackInfoYear = "";
	  		radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio77540.resetTrackInfoScroll(radio);
			// Set before showDialog(2) opens the dialog.
			radio.showingTrackInfo = true;
	  		radio.showDialog(2);
	  	}
}
