package net.mivorio.dev260045.app406724;

final class Radio77537StreamInfoListener implements MetadataTask.ResultListener {

	 final Radio77537 app;
	 final AudioItem item;
	 
		Radio77537StreamInfoListener(Radio77537 paramRadio, AudioItem paramAudioItem) {
		this.app = paramRadio;
		this.item = paramAudioItem;
	}


	@Override
	public final void onError(String http_data, int errorCode) {
		// Only these two error codes keep the received data
		switch (errorCode) {

        case -3:
        case -1:

            app.lastBadHtml = http_data;
	
		}

	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo2) {

	        // Merge metadata into the audio track information
			app.startTrackInfoFetch(item, trackInfo2);
			
	}
}
