package media.player.impl;

public interface PlayerCore {
}
