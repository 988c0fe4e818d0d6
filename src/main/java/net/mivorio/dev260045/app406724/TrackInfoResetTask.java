/*
 * Runnable that opens track-info dialog 2 for one item using only its title and description,
 * clearing artist, album, year and shoutcast, so it needs no fetched info.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoResetTask implements Runnable
{
	final Radio187198 radio;
	final AudioItem item;
	
	TrackInfoResetTask(Radio187198 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelInactivityTimeout();
        // Vibrates before the fields are filled, whereas TrackInfoLoadedCallback2 vibrates just
        // before opening the dialog.
        radio.vibrateTrackInfo();
        // Show information about track
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.scheduleInactivityTimeout();
        radio.showingTrackInfo = true;
        radio.showDialog(2); // id 2
    }
}
