package media.player.impl;

public interface MediaSource {
}
