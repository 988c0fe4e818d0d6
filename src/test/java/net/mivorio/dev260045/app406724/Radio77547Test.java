package net.mivorio.dev260045.app406724;

/** Radio77547 opened from the launcher and walked through its jobs. */
public class Radio77547Test extends RadioScreenWalk<Radio77547> {
    public Radio77547Test() {
        super(Radio77547.class);
    }
}
