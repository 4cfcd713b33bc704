package media.player.impl;

/** The scene engine a renderer runs (StreamPlayer). */
public interface Playable {
}
