package net.mivorio.dev260045.app406724;

/** Radio77508 opened from the launcher and walked through its jobs. */
public class Radio77508Test extends RadioScreenWalk<Radio77508> {
    public Radio77508Test() {
        super(Radio77508.class);
    }
}
