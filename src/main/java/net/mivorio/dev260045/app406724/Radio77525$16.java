package net.mivorio.dev260045.app406724;

final class Radio77525$16 implements TrackInfoCallback {

    Radio77525$16(Radio77525 radio77525, AudioItem audioitem) {
        owner = radio77525;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopRefreshProgress();
        owner.trackInfoTitle = item.title;
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDisplay();
        owner.showDialog(2);
    }

    final Radio77525 owner;

    final AudioItem item;
}
