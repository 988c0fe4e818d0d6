package net.mivorio.dev260045.app406724;

/** Radio77515 opened from the launcher and walked through its jobs. */
public class Radio77515Test extends RadioScreenWalk<Radio77515> {
    public Radio77515Test() {
        super(Radio77515.class);
    }
}
