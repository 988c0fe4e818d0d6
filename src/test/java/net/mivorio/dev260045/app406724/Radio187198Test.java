package net.mivorio.dev260045.app406724;

/** Radio187198 opened from the launcher and walked through its jobs. */
public class Radio187198Test extends RadioScreenWalk<Radio187198> {
    public Radio187198Test() {
        super(Radio187198.class);
    }
}
