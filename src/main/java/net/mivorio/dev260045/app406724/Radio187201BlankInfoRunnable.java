package net.mivorio.dev260045.app406724;

final class Radio187201BlankInfoRunnable implements Runnable {
	
	final Radio187201 outer;
	final AudioItem item;
	
	Radio187201BlankInfoRunnable(Radio187201 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Shows the track info dialog with only the item's own title and description.
	 */
	@Override
	public final void run() {
		// Same result as a null lookup in Radio187201TrackInfoCallback, but without any lookup. Every field
		// except the title and description is cleared.
		outer.removeDialog(3);
		Radio187201.clearPendingTrack(outer);
		Radio187201.refreshOptionsMenu(outer);
				
		outer.trackTitle = item.title;					
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio187201.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);						
	}

}
