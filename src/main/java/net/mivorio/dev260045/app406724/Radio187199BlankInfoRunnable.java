package net.mivorio.dev260045.app406724;

final class Radio187199BlankInfoRunnable implements Runnable {
	final Radio187199 outer;final AudioItem item;

	Radio187199BlankInfoRunnable(Radio187199 radio187199, AudioItem item) {
		this.outer = radio187199;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopRefreshing();
		
		// prepareTrackInfoDialog refreshes the options menu; the dialog is filled from these fields
		// in onPrepareDialog when showDialog(2) runs. Only the title and description come from the
		// item, and the other fields are blank.
		outer.prepareTrackInfoDialog();
		
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		outer.populateTrackInfo();
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
