package media.player.impl;

public class EndNode extends MediaRequest {
}
