package net.mivorio.dev260045.app406724;

/** Radio254399 opened from the launcher and walked through its jobs. */
public class Radio254399Test extends RadioScreenWalk<Radio254399> {
    public Radio254399Test() {
        super(Radio254399.class);
    }
}
