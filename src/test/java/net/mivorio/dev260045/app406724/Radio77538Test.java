package net.mivorio.dev260045.app406724;

/** Radio77538 opened from the launcher and walked through its jobs. */
public class Radio77538Test extends RadioScreenWalk<Radio77538> {
    public Radio77538Test() {
        super(Radio77538.class);
    }
}
