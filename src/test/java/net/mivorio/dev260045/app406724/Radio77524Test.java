package net.mivorio.dev260045.app406724;

/** Radio77524 opened from the launcher and walked through its jobs. */
public class Radio77524Test extends RadioScreenWalk<Radio77524> {
    public Radio77524Test() {
        super(Radio77524.class);
    }
}
