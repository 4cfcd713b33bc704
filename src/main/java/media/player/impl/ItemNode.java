package media.player.impl;

public class ItemNode extends BaseNode {
}
