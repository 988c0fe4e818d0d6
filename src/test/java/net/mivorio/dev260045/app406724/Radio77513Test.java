package net.mivorio.dev260045.app406724;

/** Radio77513 opened from the launcher and walked through its jobs. */
public class Radio77513Test extends RadioScreenWalk<Radio77513> {
    public Radio77513Test() {
        super(Radio77513.class);
    }
}
