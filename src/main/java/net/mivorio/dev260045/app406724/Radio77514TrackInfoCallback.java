package net.mivorio.dev260045.app406724;

    // Fills the track details from the retrieved info, or with empty values
    // when none was found, and shows the details dialog.
    final class Radio77514TrackInfoCallback implements TrackInfoCallback
    {
        final Radio77514 activity;
        final AudioItem item;
        
        Radio77514TrackInfoCallback(final Radio77514 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown with the new details.
            activity.removeDialog(3);
            Radio77514.clearPendingTrack(activity);
            activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            }
            else {
                // Empty strings overwrite any values left from a previously shown track.
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Always cleared on this path, whether or not info was found.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            Radio77514.resetTrackInfoScroll(activity);
            // The flag is set before refreshOptionsMenu runs; Radio77514BlankInfoRunnable calls refreshOptionsMenu before
            // setting the fields.
            activity.showingTrackInfo = true;
            Radio77514.refreshOptionsMenu(activity);
            activity.showDialog(2);
        }
    }
