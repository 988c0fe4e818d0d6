package net.mivorio.dev260045.app406724;

/** Radio77529 opened from the launcher and walked through its jobs. */
public class Radio77529Test extends RadioScreenWalk<Radio77529> {
    public Radio77529Test() {
        super(Radio77529.class);
    }
}
