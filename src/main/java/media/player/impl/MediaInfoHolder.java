package media.player.impl;

public class MediaInfoHolder {
}
