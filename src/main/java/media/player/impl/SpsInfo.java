package media.player.impl;

public class SpsInfo {
}
