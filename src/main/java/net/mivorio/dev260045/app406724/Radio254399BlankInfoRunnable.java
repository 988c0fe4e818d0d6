package net.mivorio.dev260045.app406724;

final class Radio254399BlankInfoRunnable implements Runnable
{	
	/**
	 * Shows dialog 2 with only the item's own title and description. Every other track field is
	 * blanked, and dialog 3 is removed first.
	 */
	public final void run()
	{
		this$0.removeDialog(3);
		Radio254399.clearTrackInfo(this$0);
		Radio254399.dismissTrackInfoProgress(this$0);
		this$0.trackInfoTitle = this$1.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this$1.description;
		Radio254399.updateTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio254399BlankInfoRunnable(Radio254399 radio254399, AudioItem item)
	{
		this$0 = radio254399;
		this$1 = item;
	}

	private final Radio254399 this$0;
	private final AudioItem this$1;
}
