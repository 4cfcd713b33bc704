package media.player.impl;

import java.util.Vector;

public abstract class AbstractListProperty {

	public abstract AbstractNode findChild(Sample sample);

	public abstract void applyValue(Sample s);

	public abstract Vector getItems();

	public abstract void copyFrom(Attribute n);

	public AbstractListProperty(BaseElement arg0, int arg1, int arg2, int arg3, String arg4) {
	}
}
