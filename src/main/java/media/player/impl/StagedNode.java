package media.player.impl;

public abstract class StagedNode {

	public StagedNode(int arg0, Sample[] arg1, int arg2) {
	}
}
