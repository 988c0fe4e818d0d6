package net.mivorio.dev260045.app406724;

/** Radio77522 opened from the launcher and walked through its jobs. */
public class Radio77522Test extends RadioScreenWalk<Radio77522> {
    public Radio77522Test() {
        super(Radio77522.class);
    }
}
