package net.mivorio.dev260045.app406724;

/**
 * Kind of player the screens ask for; the service receives it as the int 3.
 */
public enum PlayerType {
    STREAM
}
