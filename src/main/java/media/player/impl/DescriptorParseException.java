package media.player.impl;

public class DescriptorParseException extends Exception {
}
