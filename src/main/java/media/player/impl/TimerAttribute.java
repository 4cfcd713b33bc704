package media.player.impl;

public class TimerAttribute {
}
