/*
 * Result listener tied to one Radio77543 and the AudioItem the lookup was made for: a TrackInfo2
 * result goes to Radio77543.showTrackInfo with that item, and some errors store their text in
 * lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class Radio77543StreamInfoListener
    implements MetadataTask.ResultListener
{
    @Override
    public final void onError(String result, int status)
    {
        // Keeps the result text only for codes -3 and -1; other codes are ignored.
        switch (status) {
        // Both codes fall through to one assignment, so a later error of either code overwrites
        // text stored earlier.
        case -3:
        case -1:
            owner.lastBadHtml = result;
            break;

        }
    }

    @Override
    public final void onResult(TrackInfo2 t1)
    {
        Radio77543.showTrackInfo(owner, item, t1);
    }

    final Radio77543 owner;
    final AudioItem item;

    Radio77543StreamInfoListener(Radio77543 radio77543, AudioItem audioitem)
    {
        owner = radio77543;
        item = audioitem;
    }
}
