package net.mivorio.dev260045.app406724;

final class TrackInfoResultListener implements MetadataTask.ResultListener {
    final Radio77547 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio77547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only failures with code -3 or -1 keep their HTML on the owner. Other codes leave
        // lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }

    }

    @Override
    public final void onSuccess(TrackInfo2 info) {
        Radio77547.access$3100(this.owner, this.item, info);
    }
}
