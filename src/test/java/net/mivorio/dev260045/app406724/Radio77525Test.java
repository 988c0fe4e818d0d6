package net.mivorio.dev260045.app406724;

/** Radio77525 opened from the launcher and walked through its jobs. */
public class Radio77525Test extends RadioScreenWalk<Radio77525> {
    public Radio77525Test() {
        super(Radio77525.class);
    }
}
