package media.player.impl;

import java.util.Vector;

public interface NodeVisitor {

	Vector getSampleSizes();
}
