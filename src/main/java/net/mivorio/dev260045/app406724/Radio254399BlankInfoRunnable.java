/*
 * When run, shows Radio254399's track info for the item without lookup data: after dialog 3 is
 * removed and clearTrackInfo and dismissTrackInfoProgress run, only title and description are kept
 * before updateTrackInfoView and showDialog(2).
 */
package net.mivorio.dev260045.app406724;

final class Radio254399BlankInfoRunnable implements Runnable
{	
	public final void run()
	{
		radio.removeDialog(3);
		Radio254399.clearTrackInfo(radio);
		Radio254399.dismissTrackInfoProgress(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio254399.updateTrackInfoView(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	Radio254399BlankInfoRunnable(Radio254399 radio254399, AudioItem item)
	{
		radio = radio254399;
		this.item = item;
	}

	private final Radio254399 radio;
	private final AudioItem item;
}
