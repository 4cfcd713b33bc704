package media.player.impl;

public interface Backend {
}
