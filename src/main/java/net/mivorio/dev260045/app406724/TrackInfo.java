package net.mivorio.dev260045.app406724;

/**
 * Tags read from a file or asset track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
