package net.mivorio.dev260045.app406724;

/** Radio77526 opened from the launcher and walked through its jobs. */
public class Radio77526Test extends RadioScreenWalk<Radio77526> {
    public Radio77526Test() {
        super(Radio77526.class);
    }
}
