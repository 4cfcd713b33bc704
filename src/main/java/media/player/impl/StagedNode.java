package media.player.impl;

public abstract class StagedNode {
}
