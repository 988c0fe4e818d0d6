package net.mivorio.dev260045.app406724;

/** Radio77532 opened from the launcher and walked through its jobs. */
public class Radio77532Test extends RadioScreenWalk<Radio77532> {
    public Radio77532Test() {
        super(Radio77532.class);
    }
}
