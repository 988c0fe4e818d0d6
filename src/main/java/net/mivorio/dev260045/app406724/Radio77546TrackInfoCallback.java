/*
 * Callback for one Radio77546 and AudioItem that copies a TrackInfo result into the activity's
 * track fields and opens dialog 2. Title and description come from the item, and artist, album and
 * year come from the result, or are empty when it is null.
 */
package net.mivorio.dev260045.app406724;

// anonymous class implementing TrackInfoCallback

final class Radio77546TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Radio77546 outer;

	Radio77546TrackInfoCallback(Radio77546 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Radio77546.clearPendingTrack(outer);
		outer.trackTitle = item.title;
		if (null != trackInfo) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// Shoutcast text is cleared on every call, whatever the lookup returned.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio77546.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Radio77546.refreshOptionsMenu(outer);
		outer.showDialog(2);
	}

}
