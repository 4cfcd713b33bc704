package media.player.impl;

public class Float2 {
}
