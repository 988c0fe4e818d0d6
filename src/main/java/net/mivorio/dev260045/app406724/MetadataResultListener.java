/*
 * Hands the outcome of a metadata lookup for one audio item to the Radio77524 instance: a result
 * goes to showTrackInfo, and an error with validation status -3 or -1 stores its HTML in
 * lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class MetadataResultListener implements MetadataTask.ResultListener {
    final Radio77524 outer;
    final AudioItem item;

    MetadataResultListener(Radio77524 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String html, int validationStatus) {
        switch (validationStatus) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }
}
