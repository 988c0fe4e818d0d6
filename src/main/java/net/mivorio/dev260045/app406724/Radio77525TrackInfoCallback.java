/*
 * Fills the owner's track fields from a finished track lookup and then opens dialog 2. Title and
 * description come from the item, and artist, album and year come from the result.
 */
package net.mivorio.dev260045.app406724;

final class Radio77525TrackInfoCallback implements TrackInfoCallback {

    Radio77525TrackInfoCallback(Radio77525 radio77525, AudioItem audioitem) {
        owner = radio77525;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopRefreshProgress();
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year empty.
        if(trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path supplies no shoutcast text, so the field is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        // Called here after the fields are set, while the blank-info runnable calls it before
        // filling them.
        owner.refreshTrackInfoDisplay();
        owner.showDialog(2);
    }

    final Radio77525 owner;

    final AudioItem item;
}
