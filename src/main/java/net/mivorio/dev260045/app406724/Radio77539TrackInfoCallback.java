/*
 * Receives one item's TrackInfo lookup result and shows it in dialog 2 on the outer activity.
 * Title and description come from the item; artist, album and year come from the result, or are
 * blanked when it is null.
 */
package net.mivorio.dev260045.app406724;

final class Radio77539TrackInfoCallback implements TrackInfoCallback {
	final Radio77539 outer;
	final AudioItem item;

	Radio77539TrackInfoCallback(Radio77539 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Closes dialog 3 before showing dialog 2 with the collected fields.
		outer.removeDialog(3);
		Radio77539.clearPendingTrack(outer);
		outer.trackTitle = this.item.title;
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// Shoutcast is cleared in both cases.
		outer.trackShoutcast = "";
		outer.trackDescription = this.item.description;
		Radio77539.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Radio77539.refreshOptionsMenu(outer);
		outer.showDialog(2);
	}
}
