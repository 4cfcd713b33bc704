package media.player.impl;

/** A node whose fields are applied in stages. */
public abstract class StagedNode extends MediaRequest {
	private final int stages;

	public StagedNode(int type, Sample[] values, int stages) {
		super(type, values);
		this.stages = stages;
	}

	public int getStages() {
		return stages;
	}
}
