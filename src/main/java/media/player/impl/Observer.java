package media.player.impl;

public interface Observer {
}
