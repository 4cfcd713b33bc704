package media.player.impl;

public class Color {
}
