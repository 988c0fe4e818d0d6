package net.mivorio.dev260045.app406724;

/** Radio77511 opened from the launcher and walked through its jobs. */
public class Radio77511Test extends RadioScreenWalk<Radio77511> {
    public Radio77511Test() {
        super(Radio77511.class);
    }
}
