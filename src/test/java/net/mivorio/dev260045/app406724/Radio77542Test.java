package net.mivorio.dev260045.app406724;

/** Radio77542 opened from the launcher and walked through its jobs. */
public class Radio77542Test extends RadioScreenWalk<Radio77542> {
    public Radio77542Test() {
        super(Radio77542.class);
    }
}
