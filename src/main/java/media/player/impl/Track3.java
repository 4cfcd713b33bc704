package media.player.impl;

public interface Track3 {
}
