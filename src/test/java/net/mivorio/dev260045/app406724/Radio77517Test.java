package net.mivorio.dev260045.app406724;

/** Radio77517 opened from the launcher and walked through its jobs. */
public class Radio77517Test extends RadioScreenWalk<Radio77517> {
    public Radio77517Test() {
        super(Radio77517.class);
    }
}
