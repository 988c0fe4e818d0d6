/*
 * Callback that fills the radio activity's track-info fields for one item from a fetched
 * TrackInfo, then closes dialog 3 and opens dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoLoadedCallback2 implements TrackInfoCallback
{
	final Radio187198 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback2(Radio187198 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        
        radio.cancelInactivityTimeout();
        // Show information about track
        radio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings so
        // values from an earlier track are not shown.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.scheduleInactivityTimeout();
        radio.showingTrackInfo = true;
        radio.vibrateTrackInfo();
        radio.showDialog(2); // id 2
    }
}
