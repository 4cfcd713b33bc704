package media.player.impl;

public class LinkException extends Exception {
}
