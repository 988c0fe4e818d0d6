/*
 * Hands the result of a metadata lookup for one item back to the outer activity, where a
 * successful TrackInfo2 goes to onTrackInfoReady together with that item.
 */
package net.mivorio.dev260045.app406724;

final class MetadataResultListener2 implements MetadataTask.ResultListener {
    final Radio77536 outer; final AudioItem item;

    MetadataResultListener2(Radio77536 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String trackInfo, int statusCode) {
        // Only status codes -1 and -3 keep the returned text in lastBadHtml; any other error code
        // is ignored.
        switch (statusCode) {
            case -1:
            case -3:
                outer.lastBadHtml = trackInfo;
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Radio77536.onTrackInfoReady(outer, item, trackInfo);
    }
}
