package media.player.impl;

public class RootBox {
}
