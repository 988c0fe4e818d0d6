package net.mivorio.dev260045.app406724;

/** Radio77521 opened from the launcher and walked through its jobs. */
public class Radio77521Test extends RadioScreenWalk<Radio77521> {
    public Radio77521Test() {
        super(Radio77521.class);
    }
}
