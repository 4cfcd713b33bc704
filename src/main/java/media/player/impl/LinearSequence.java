package media.player.impl;

public class LinearSequence {
}
