/*
 * Callback for a finished track-info lookup on one item. It removes dialog 3, stops refreshing,
 * copies the item's title and description plus any artist, album and year into the outer fields,
 * then shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio187199TrackInfoCallback implements TrackInfoCallback {
	final Radio187199 outer;final AudioItem item;
	
	Radio187199TrackInfoCallback(Radio187199 radio187199, AudioItem item) {
		outer = radio187199;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.stopRefreshing();
		
		outer.trackTitle = item.title;
		// A null info blanks artist, album and year rather than keeping values from an earlier
		// lookup.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		outer.populateTrackInfo();
		
		outer.showingTrackInfo = true;
		
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
