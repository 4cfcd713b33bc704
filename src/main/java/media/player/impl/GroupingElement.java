package media.player.impl;

import java.util.Enumeration;

/** A group element whose children the scene walks. */
public interface GroupingElement {

	Enumeration elements();

	void insert(int index, int type, BaseNode node);
}
