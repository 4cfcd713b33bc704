package media.player.impl;

import java.util.Enumeration;

/** A sound group as the sound graph uses it. */
public interface Consumer {

	void setListener(SoundGraph listener);

	Object getUserData();

	void setUserData(Object userData);

	Enumeration elements();

	void insert(int index, int type, BaseNode node);
}
