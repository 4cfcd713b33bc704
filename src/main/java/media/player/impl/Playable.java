package media.player.impl;

public interface Playable {
}
