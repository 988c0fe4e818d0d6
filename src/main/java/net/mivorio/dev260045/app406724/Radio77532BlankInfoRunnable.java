package net.mivorio.dev260045.app406724;

final class Radio77532BlankInfoRunnable implements Runnable {
    final Radio77532 this$0;
    final AudioItem val$item;
    
    Radio77532BlankInfoRunnable(Radio77532 radio77532, AudioItem audioitem) {
    	this$0 = radio77532;
    	val$item = audioitem;
    }

	@Override
	public final void run() {
		// Opens the track info dialog with only the item's title and description, all other fields
		// blank.
		this$0.removeDialog(3);
		this$0.hideLoadingDialog();
		this$0.updateTrackInfoView();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
