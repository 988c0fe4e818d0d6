package net.mivorio.dev260045.app406724;

/** Radio77537 opened from the launcher and walked through its jobs. */
public class Radio77537Test extends RadioScreenWalk<Radio77537> {
    public Radio77537Test() {
        super(Radio77537.class);
    }
}
