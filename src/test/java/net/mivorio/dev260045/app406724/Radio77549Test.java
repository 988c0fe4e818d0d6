package net.mivorio.dev260045.app406724;

/** Radio77549 opened from the launcher and walked through its jobs. */
public class Radio77549Test extends RadioScreenWalk<Radio77549> {
    public Radio77549Test() {
        super(Radio77549.class);
    }
}
