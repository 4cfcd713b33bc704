package media.player.impl;

public class SceneDecoderInfo {
}
