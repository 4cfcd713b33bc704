package media.player.impl;

public class BoxException extends Exception {
}
