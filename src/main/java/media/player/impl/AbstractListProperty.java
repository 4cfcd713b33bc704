package media.player.impl;

public abstract class AbstractListProperty {

	public abstract AbstractNode findChild(Sample sample);

	public abstract void applyValue(Sample s);

	public abstract Vector getItems();

	public abstract void copyFrom(Attribute n);
}
