/*
 * Shows dialog 2 for one AudioItem on a Radio77543 without tags: both animations are stopped, the
 * item's title and description are kept and the other fields are blank.
 */
package net.mivorio.dev260045.app406724;

final class Radio77543BlankInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio77543.stopLoadingAnimation(owner);
        Radio77543.stopRefreshAnimation(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is assigned and before showingTrackInfo is set.
        Radio77543.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio77543 owner;
    final AudioItem item;

    Radio77543BlankInfoRunnable(Radio77543 radio77543, AudioItem audioitem)
    {
        owner = radio77543;
        item = audioitem;
    }
}
