package media.player.impl;

public interface PlayerEvents {
}
