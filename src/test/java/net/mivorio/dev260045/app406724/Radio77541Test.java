package net.mivorio.dev260045.app406724;

/** Radio77541 opened from the launcher and walked through its jobs. */
public class Radio77541Test extends RadioScreenWalk<Radio77541> {
    public Radio77541Test() {
        super(Radio77541.class);
    }
}
