package net.mivorio.dev260045.app406724;

/** Radio77540 opened from the launcher and walked through its jobs. */
public class Radio77540Test extends RadioScreenWalk<Radio77540> {
    public Radio77540Test() {
        super(Radio77540.class);
    }
}
