package media.player.impl;

public interface Attribute {
}
