package media.player.impl;

public interface Overlay2 {
}
