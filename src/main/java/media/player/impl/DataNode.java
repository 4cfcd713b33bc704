package media.player.impl;

public class DataNode extends MediaRequest {
}
