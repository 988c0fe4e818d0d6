/*
 * Runnable that dismisses dialog 3 and refreshes the options menu, then writes the item's title
 * and description into the activity and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

/**
 * Fallback that shows only the item's title and description, leaving artist, album, year and
 * shoutcast empty.
 */
final class Radio77518BlankInfoRunnable implements Runnable
  {
    final Radio77518 radio;
    final AudioItem m_audioItem;
    
    Radio77518BlankInfoRunnable(Radio77518 radio, AudioItem audioItem)
    {
	this.radio = radio;
	this.m_audioItem = audioItem;
    }
	
    @Override
    public final void run()
    {
	this.radio.removeDialog(3);
	Radio77518.clearPendingTrack(this.radio);
	// The menu is refreshed here, before showingTrackInfo is set at the end of run.
	Radio77518.refreshOptionsMenu(this.radio);
	this.radio.trackInfoTitle = this.m_audioItem.title;
	this.radio.trackInfoArtist = "";
	this.radio.trackInfoAlbum = "";
	this.radio.trackInfoYear = "";
	this.radio.trackInfoShoutcast = "";
	this.radio.trackInfoDescription = this.m_audioItem.description;
	Radio77518.resetTrackInfoScroll(this.radio);
	// Set only after every field is written and the scroll is reset, just before dialog 2 opens.
	this.radio.showingTrackInfo = true;
	this.radio.showDialog(2);
    }
}
