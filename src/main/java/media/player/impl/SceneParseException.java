package media.player.impl;

public class SceneParseException extends Exception {
}
