/*
 * Fills Radio254399's track info fields from a lookup result and shows dialog 2. Title and
 * description come from the item; artist, album and year come from the result, or are empty
 * strings when it is null. dismissTrackInfoProgress runs after the fields are set and before
 * showDialog(2).
 */
package net.mivorio.dev260045.app406724;

final class Radio254399TrackInfoCallback
	implements TrackInfoCallback
{	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo_)
	{
		radio.removeDialog(3);
		Radio254399.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo_ != null)
		{
			radio.trackInfoArtist = trackInfo_.artist;
			radio.trackInfoAlbum = trackInfo_.album;
			radio.trackInfoYear = trackInfo_.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio254399.updateTrackInfoView(radio);
		radio.showingTrackInfo = true;
		Radio254399.dismissTrackInfoProgress(radio);
		radio.showDialog(2);
	}

	Radio254399TrackInfoCallback(Radio254399 radio254399, AudioItem item)
	{
		radio = radio254399;
		this.item = item;
	}

	private final Radio254399 radio;
	private final AudioItem item;
}
