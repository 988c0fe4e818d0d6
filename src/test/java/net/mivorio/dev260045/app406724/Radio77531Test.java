package net.mivorio.dev260045.app406724;

/** Radio77531 opened from the launcher and walked through its jobs. */
public class Radio77531Test extends RadioScreenWalk<Radio77531> {
    public Radio77531Test() {
        super(Radio77531.class);
    }
}
