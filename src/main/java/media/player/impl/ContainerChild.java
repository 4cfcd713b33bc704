package media.player.impl;

/** A child element that bounds or roots the group it sits in. */
public interface ContainerChild {

	boolean isRoot();

	boolean isBoundary();
}
