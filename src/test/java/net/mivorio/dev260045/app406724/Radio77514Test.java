package net.mivorio.dev260045.app406724;

/** Radio77514 opened from the launcher and walked through its jobs. */
public class Radio77514Test extends RadioScreenWalk<Radio77514> {
    public Radio77514Test() {
        super(Radio77514.class);
    }
}
