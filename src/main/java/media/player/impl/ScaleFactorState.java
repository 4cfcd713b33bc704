/*
 * Holds a decoder's scale-factor and block side information in public fields with fixed-size
 * buffers; copyState duplicates one instance into another, copying array contents element by
 * element.
 */
package media.player.impl;

public class ScaleFactorState {
	private final AacCoreDecoder context;

	public int blockType = 0;
	public int mixedBlock = 0;
	public int tableSelect = 0;
	public int region0 = 0;
	public int region1 = 0;
	public int subblockGain = 0;
	public int preflag = 0;
	public int scalefacScale = 0;
	public int[] scalefacBuf = null;
	public int count = 0;
	public int groupCount = 0;
	public int[] groupLengths = null;
	public int bandCount = 0;
	public int[] bandOffsets = null;
	public int[][] lookup = null;
	public int energy = 0;
	public int stepSize = 0;
	public int nonzero = 0;
	public int quality = 0;
	public int limit = 0;

	public ScaleFactorState(final AacCoreDecoder decoder) {
		context = decoder;
		scalefacBuf = new int[53];
		groupLengths = new int[8];
		lookup = new int[8][53];
	}

	/**
	 * Copies from state2 into state1, so the order is destination first, then source.
	 */
	public static void copyState(ScaleFactorState state1, ScaleFactorState state2) {
		state1.copyFrom(state2);
	}

	private void copyFrom(ScaleFactorState s) {
		blockType = s.blockType;
		mixedBlock = s.mixedBlock;
		tableSelect = s.tableSelect;
		region0 = s.region0;
		region1 = s.region1;
		subblockGain = s.subblockGain;
		preflag = s.preflag;
		scalefacScale = s.scalefacScale;
		for (int i = 0; i < 53; ++i) {
			scalefacBuf[i] = s.scalefacBuf[i];
		}
		count = s.count;
		groupCount = s.groupCount;
		for (int i = 0; i < 8; ++i) {
			groupLengths[i] = s.groupLengths[i];
		}
		bandCount = s.bandCount;
		// Unlike the other arrays, bandOffsets is shared by reference, so both states then point
		// at one array and a later write through either shows in the other.
		bandOffsets = s.bandOffsets;
		for (int j = 0; j < 8; ++j) {
			for (int i = 0; i < 53; ++i) {
				lookup[j][i] = s.lookup[j][i];
			}
		}
		energy = s.energy;
		stepSize = s.stepSize;
		nonzero = s.nonzero;
		quality = s.quality;
		limit = s.limit;
	}
}
