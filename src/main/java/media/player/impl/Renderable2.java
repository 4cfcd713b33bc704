package media.player.impl;

public interface Renderable2 {
}
