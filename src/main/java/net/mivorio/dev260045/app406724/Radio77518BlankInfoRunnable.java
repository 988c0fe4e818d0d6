package net.mivorio.dev260045.app406724;

/**
 * Fallback that shows only the item's title and description, leaving artist, album, year and
 * shoutcast empty.
 */
final class Radio77518BlankInfoRunnable implements Runnable
  {
    final Radio77518 this$0;
    final AudioItem m_audioItem;
    
    Radio77518BlankInfoRunnable(Radio77518 radio, AudioItem audioItem)
    {
	this.this$0 = radio;
	this.m_audioItem = audioItem;
    }
	
    @Override
    public final void run()
    {
	this.this$0.removeDialog(3);
	Radio77518.clearPendingTrack(this.this$0);
	Radio77518.refreshOptionsMenu(this.this$0);
	this.this$0.trackInfoTitle = this.m_audioItem.title;
	this.this$0.trackInfoArtist = "";
	this.this$0.trackInfoAlbum = "";
	this.this$0.trackInfoYear = "";
	this.this$0.trackInfoShoutcast = "";
	this.this$0.trackInfoDescription = this.m_audioItem.description;
	Radio77518.resetTrackInfoScroll(this.this$0);
	this.this$0.showingTrackInfo = true;
	this.this$0.showDialog(2);
    }
}
