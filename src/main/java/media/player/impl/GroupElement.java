package media.player.impl;

public abstract class GroupElement extends BaseElement {
}
