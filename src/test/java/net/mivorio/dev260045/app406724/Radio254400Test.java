package net.mivorio.dev260045.app406724;

/** Radio254400 opened from the launcher and walked through its jobs. */
public class Radio254400Test extends RadioScreenWalk<Radio254400> {
    public Radio254400Test() {
        super(Radio254400.class);
    }
}
