package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/** Degradation priority box ("stdp"): a 16-bit priority per sample. */
public class DegradationPriorityBox extends FullBox {
	private short[] priorities = new short[0];

	public DegradationPriorityBox() throws BoxException {
		super.init(null, "stdp", null);
	}

	public int getPriority(int sample) {
		return priorities[sample];
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + 2L * priorities.length;
	}

	@Override
	public long parse(DataInput in, long offset, long size) throws IOException, BoxException {
		long read = super.parse(in, offset, size);
		priorities = new short[(int) ((size - read) / 2)];
		for (int i = 0; i < priorities.length; i++)
			priorities[i] = in.readShort();
		return read + 2L * priorities.length;
	}
}
