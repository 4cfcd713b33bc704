package media.player.impl;

public class MillisTimer {
}
