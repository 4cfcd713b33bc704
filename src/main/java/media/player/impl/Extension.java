package media.player.impl;

public interface Extension {
}
