package net.mivorio.dev260045.app406724;

/** Radio77520 opened from the launcher and walked through its jobs. */
public class Radio77520Test extends RadioScreenWalk<Radio77520> {
    public Radio77520Test() {
        super(Radio77520.class);
    }
}
