package net.mivorio.dev260045.app406724;

final class Radio254399TrackInfoCallback
	implements TrackInfoCallback
{	
	/**
	 * Dialog 3 is removed before dialog 2 opens. A null result still opens the dialog, with
	 * artist, album and year blank and title and description taken from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo_)
	{
		this$0.removeDialog(3);
		Radio254399.clearTrackInfo(this$0);
		this$0.trackInfoTitle = this$1.title;
		if (trackInfo_ != null)
		{
			this$0.trackInfoArtist = trackInfo_.artist;
			this$0.trackInfoAlbum = trackInfo_.album;
			this$0.trackInfoYear = trackInfo_.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this$1.description;
		Radio254399.updateTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		Radio254399.dismissTrackInfoProgress(this$0);
		this$0.showDialog(2);
	}

	Radio254399TrackInfoCallback(Radio254399 radio254399, AudioItem item)
	{
		this$0 = radio254399;
		this$1 = item;
	}

	private final Radio254399 this$0;
	private final AudioItem this$1;
}
