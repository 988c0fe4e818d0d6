package net.mivorio.dev260045.app406724;

final class Radio77525StreamInfoListener implements MetadataTask.ResultListener {

    Radio77525StreamInfoListener(Radio77525 radio77525, AudioItem audioitem) {
        owner = radio77525;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int error) {
        // Error codes -1 and -3 record the URL in lastBadHtml. Code -2 and any other code change
        // nothing.
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;

            case -2:
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        owner.showTrackInfo(item, trackinfo2);
    }

    final Radio77525 owner;
    final AudioItem item;
}
