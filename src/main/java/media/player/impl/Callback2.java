package media.player.impl;

public interface Callback2 {
}
