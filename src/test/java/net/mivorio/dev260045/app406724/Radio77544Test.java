package net.mivorio.dev260045.app406724;

/** Radio77544 opened from the launcher and walked through its jobs. */
public class Radio77544Test extends RadioScreenWalk<Radio77544> {
    public Radio77544Test() {
        super(Radio77544.class);
    }
}
