package media.player.impl;

public interface Controller2 {
}
