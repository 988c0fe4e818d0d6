package net.mivorio.dev260045.app406724;

/** Radio77533 opened from the launcher and walked through its jobs. */
public class Radio77533Test extends RadioScreenWalk<Radio77533> {
    public Radio77533Test() {
        super(Radio77533.class);
    }
}
