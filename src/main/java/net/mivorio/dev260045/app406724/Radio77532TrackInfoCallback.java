package net.mivorio.dev260045.app406724;

final class Radio77532TrackInfoCallback implements TrackInfoCallback {
    final Radio77532 this$0;
    final AudioItem val$item;
    
    Radio77532TrackInfoCallback(Radio77532 radio77532, AudioItem audioitem) {
    	this$0 = radio77532;
    	val$item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 and the loading dialog are closed before dialog 2 opens.
		this$0.removeDialog(3);
		this$0.hideLoadingDialog();
		this$0.trackInfoTitle = val$item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.prepareTrackInfoDialog();
		// The flag is set before showDialog, so the dialog is already marked as showing when it
		// opens.
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoView();
		this$0.showDialog(2);
	}
}
