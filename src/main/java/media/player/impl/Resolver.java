package media.player.impl;

public interface Resolver extends MediaSource {
}
