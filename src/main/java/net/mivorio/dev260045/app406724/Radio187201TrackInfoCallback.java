package net.mivorio.dev260045.app406724;

/**
 * 
 * Receives the looked-up track info and shows the track info dialog.
 *
 */
final class Radio187201TrackInfoCallback implements TrackInfoCallback {
	
	final Radio187201 outer;
	final AudioItem item;
	
	Radio187201TrackInfoCallback(Radio187201 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Handle receiving {@link TrackInfo}, which is null if nothing was found.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio187201.clearPendingTrack(outer);
		
		// The title and description always come from the item. When trackInfo is null, artist,
		// album and year are cleared, so no earlier track's values remain.
		outer.trackTitle = item.title;
		
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}		
		
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		Radio187201.resetTrackInfoScroll(outer);
		// Set before dialog 2 is shown.
		outer.showingTrackInfo = true;
		Radio187201.refreshOptionsMenu(outer);
		outer.showDialog(2);						
	}

}
