package media.player.impl;

public class PpsInfo {
}
