package net.mivorio.dev260045.app406724;

/** Radio77550 opened from the launcher and walked through its jobs. */
public class Radio77550Test extends RadioScreenWalk<Radio77550> {
    public Radio77550Test() {
        super(Radio77550.class);
    }
}
