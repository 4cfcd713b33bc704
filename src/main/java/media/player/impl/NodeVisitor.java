package media.player.impl;

public interface NodeVisitor {

	Vector getSampleSizes();
}
