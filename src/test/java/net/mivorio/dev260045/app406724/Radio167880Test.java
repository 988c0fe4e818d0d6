package net.mivorio.dev260045.app406724;

/** Radio167880 opened from the launcher and walked through its jobs. */
public class Radio167880Test extends RadioScreenWalk<Radio167880> {
    public Radio167880Test() {
        super(Radio167880.class);
    }
}
