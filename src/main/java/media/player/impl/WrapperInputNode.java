package media.player.impl;

public class WrapperInputNode extends MediaRequest {
}
