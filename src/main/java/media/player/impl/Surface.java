package media.player.impl;

public interface Surface {
}
