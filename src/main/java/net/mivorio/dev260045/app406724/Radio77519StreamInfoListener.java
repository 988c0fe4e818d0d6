package net.mivorio.dev260045.app406724;

/*
	 * Listen to updates from this task
	 */
final class Radio77519StreamInfoListener implements MetadataTask.ResultListener {
	final Radio77519 radio;
	final AudioItem item;

	Radio77519StreamInfoListener(Radio77519 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 track) {
		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the URL. Other codes leave lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = url;
	}
}
