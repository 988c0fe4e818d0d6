package net.mivorio.dev260045.app406724;

/** Radio77543 opened from the launcher and walked through its jobs. */
public class Radio77543Test extends RadioScreenWalk<Radio77543> {
    public Radio77543Test() {
        super(Radio77543.class);
    }
}
