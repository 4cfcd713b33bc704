package media.player.impl;

public interface FloatValues {
}
