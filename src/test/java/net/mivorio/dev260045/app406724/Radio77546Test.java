package net.mivorio.dev260045.app406724;

/** Radio77546 opened from the launcher and walked through its jobs. */
public class Radio77546Test extends RadioScreenWalk<Radio77546> {
    public Radio77546Test() {
        super(Radio77546.class);
    }
}
