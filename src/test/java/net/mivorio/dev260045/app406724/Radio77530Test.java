package net.mivorio.dev260045.app406724;

/** Radio77530 opened from the launcher and walked through its jobs. */
public class Radio77530Test extends RadioScreenWalk<Radio77530> {
    public Radio77530Test() {
        super(Radio77530.class);
    }
}
