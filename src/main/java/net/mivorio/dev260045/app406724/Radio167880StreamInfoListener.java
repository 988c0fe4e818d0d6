/*
 * Handles a MetadataTask outcome for one AudioItem of a Radio167880 screen: a result goes to
 * showTrackInfo with the stored item, error codes -1 and -3 store the HTML in lastBadHtml, and
 * other codes do nothing.
 */
package net.mivorio.dev260045.app406724;

final class Radio167880StreamInfoListener implements MetadataTask.ResultListener {
    final Radio167880 outer;
    final AudioItem item;

    Radio167880StreamInfoListener(Radio167880 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onError(String html, int errorCode) {
        // only these two error codes keep the offending HTML
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }

    @Override
    public void onResult(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }
}
