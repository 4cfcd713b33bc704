package media.player.impl;

public class ImageDecoderInfo {
}
