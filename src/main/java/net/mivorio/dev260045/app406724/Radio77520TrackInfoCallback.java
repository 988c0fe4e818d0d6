/*
 * Takes a track info lookup result, removes dialog 3, clears the pending track, and copies the
 * item's title and description plus the result's artist, album and year into the radio before
 * showing dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77520TrackInfoCallback implements TrackInfoCallback
{

	Radio77520TrackInfoCallback(Radio77520 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio77520.clearPendingTrack(radio);
		radio.infoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if(trackinfo != null)
		{
			radio.infoArtist = trackinfo.artist;
			radio.infoAlbum = trackinfo.album;
			radio.infoYear = trackinfo.year;
		} else
		{
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoComment = "";
		radio.infoDescription = item.description;
		Radio77520.resetTrackInfoScroll(radio);
		radio.infoDialogRequested = true;
		// Here the options menu is refreshed only after every info field is set, whereas the
		// blank-info runnable refreshes it before assigning them.
		Radio77520.refreshOptionsMenu(radio);
		radio.showDialog(2);
	}

	final Radio77520 radio;
	final AudioItem item;
}
