/*
 * Passes a metadata result with the stored item to Radio77547.onTrackInfoReady. On error codes -3
 * or -1 it only keeps the html in the owner's lastBadHtml, and it ignores other codes.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoResultListener3 implements MetadataTask.ResultListener {
    final Radio77547 owner;
    final AudioItem item;

    TrackInfoResultListener3(Radio77547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }

    }

    @Override
    public final void onResult(TrackInfo2 info) {
        Radio77547.onTrackInfoReady(this.owner, this.item, info);
    }
}
