package net.mivorio.dev260045.app406724;

/** Radio77518 opened from the launcher and walked through its jobs. */
public class Radio77518Test extends RadioScreenWalk<Radio77518> {
    public Radio77518Test() {
        super(Radio77518.class);
    }
}
