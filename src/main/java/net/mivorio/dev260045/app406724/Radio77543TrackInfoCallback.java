/*
 * Ends a tag lookup for one AudioItem on a Radio77543: it removes dialog 3, stops the loading
 * animation, fills and pushes the track-info fields, stops the refresh animation and shows dialog
 * 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77543TrackInfoCallback
    implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio77543.stopLoadingAnimation(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year; a non-null one has its values copied as
        // they are.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio77543.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        // Unlike Radio77543BlankInfoRunnable, the refresh animation stops only after
        // showingTrackInfo is set, just before dialog 2 is shown.
        Radio77543.stopRefreshAnimation(owner);
        owner.showDialog(2);
    }

    final Radio77543 owner;
    final AudioItem item;

    Radio77543TrackInfoCallback(Radio77543 radio77543, AudioItem audioitem)
    {
        owner = radio77543;
        item = audioitem;
    }
}
