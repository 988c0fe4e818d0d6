package net.mivorio.dev260045.app406724;

/** Radio77536 opened from the launcher and walked through its jobs. */
public class Radio77536Test extends RadioScreenWalk<Radio77536> {
    public Radio77536Test() {
        super(Radio77536.class);
    }
}
