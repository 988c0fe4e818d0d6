package net.mivorio.dev260045.app406724;

/** Radio77523 opened from the launcher and walked through its jobs. */
public class Radio77523Test extends RadioScreenWalk<Radio77523> {
    public Radio77523Test() {
        super(Radio77523.class);
    }
}
