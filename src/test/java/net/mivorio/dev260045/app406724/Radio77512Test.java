package net.mivorio.dev260045.app406724;

/** Radio77512 opened from the launcher and walked through its jobs. */
public class Radio77512Test extends RadioScreenWalk<Radio77512> {
    public Radio77512Test() {
        super(Radio77512.class);
    }
}
