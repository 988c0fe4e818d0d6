package net.mivorio.dev260045.app406724;

/** Radio187199 opened from the launcher and walked through its jobs. */
public class Radio187199Test extends RadioScreenWalk<Radio187199> {
    public Radio187199Test() {
        super(Radio187199.class);
    }
}
