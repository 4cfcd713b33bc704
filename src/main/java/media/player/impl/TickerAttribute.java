package media.player.impl;

public class TickerAttribute {
}
