package net.mivorio.dev260045.app406724;

/** Radio167882 opened from the launcher and walked through its jobs. */
public class Radio167882Test extends RadioScreenWalk<Radio167882> {
    public Radio167882Test() {
        super(Radio167882.class);
    }
}
