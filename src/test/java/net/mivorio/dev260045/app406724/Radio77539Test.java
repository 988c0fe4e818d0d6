package net.mivorio.dev260045.app406724;

/** Radio77539 opened from the launcher and walked through its jobs. */
public class Radio77539Test extends RadioScreenWalk<Radio77539> {
    public Radio77539Test() {
        super(Radio77539.class);
    }
}
