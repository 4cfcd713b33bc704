package media.player.impl;

public class IndexedElement {
}
