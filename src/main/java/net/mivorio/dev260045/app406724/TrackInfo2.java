package net.mivorio.dev260045.app406724;

/**
 * The status of a live stream as read from its SHOUTcast /7.html page.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    /** Not 0 when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    TrackInfo2(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The one "no result" value, compared by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }
}
