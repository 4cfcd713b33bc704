package media.player.impl;

public interface Restartable {
}
