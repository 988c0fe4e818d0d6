/*
 * Clears dialog 3 and the pending track, refreshes the options menu, then fills the radio's info
 * fields from the audio item alone, blanking artist, album, year and comment, before showing
 * dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77520BlankInfoRunnable
	implements Runnable
{

	Radio77520BlankInfoRunnable(Radio77520 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio77520.clearPendingTrack(radio);
		Radio77520.refreshOptionsMenu(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoComment = "";
		radio.infoDescription = item.description;
		Radio77520.resetTrackInfoScroll(radio);
		radio.infoDialogRequested = true;
		radio.showDialog(2);
	}

	final Radio77520 radio;
	final AudioItem item;
}
