package media.player.impl;

public class IndexedElement {

	public Object setIndex(Object arg0) {
		return null;
	}
}
