package media.player.impl;

public interface Channel {
}
