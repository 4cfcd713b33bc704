package media.player.impl;

public class BitSourceExtended {
}
