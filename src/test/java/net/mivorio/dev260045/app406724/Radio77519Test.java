package net.mivorio.dev260045.app406724;

/** Radio77519 opened from the launcher and walked through its jobs. */
public class Radio77519Test extends RadioScreenWalk<Radio77519> {
    public Radio77519Test() {
        super(Radio77519.class);
    }
}
