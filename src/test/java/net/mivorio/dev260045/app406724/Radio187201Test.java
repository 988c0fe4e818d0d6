package net.mivorio.dev260045.app406724;

/** Radio187201 opened from the launcher and walked through its jobs. */
public class Radio187201Test extends RadioScreenWalk<Radio187201> {
    public Radio187201Test() {
        super(Radio187201.class);
    }
}
