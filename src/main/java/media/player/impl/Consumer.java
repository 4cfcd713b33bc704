package media.player.impl;

import java.util.Enumeration;

public interface Consumer {

	void setListener(Listener2 arg0);

	SegmentInfo getSegment();

	void setUserData(SoundSegment arg0);

	boolean onEvent(int index, AbstractNode parent);

	Enumeration getChildEnumeration();

	void addChild(int index1, int type, BaseNode node);
}
