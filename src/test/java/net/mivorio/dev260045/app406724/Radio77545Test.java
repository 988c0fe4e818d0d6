package net.mivorio.dev260045.app406724;

/** Radio77545 opened from the launcher and walked through its jobs. */
public class Radio77545Test extends RadioScreenWalk<Radio77545> {
    public Radio77545Test() {
        super(Radio77545.class);
    }
}
