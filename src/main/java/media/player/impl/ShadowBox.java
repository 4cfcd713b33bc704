package media.player.impl;

public class ShadowBox extends BaseNode {
}
