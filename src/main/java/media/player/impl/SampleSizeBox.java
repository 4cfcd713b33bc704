/*
 * Parses the sample size table: either one size shared by all samples or, when that size is zero,
 * a list with one size per sample. getSampleSize answers from whichever form parse chose.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class SampleSizeBox extends FullBox {
	private boolean uniformSize = false;
	private int sampleCount = 0;
	private int uniformSampleSize = 0;
	private int[] sampleSizes = null;

	public SampleSizeBox() throws BoxException {
		uniformSize = true;
		sampleCount = 0;
		sampleSizes = new int[64];
		super.init(null, "stsz", null);
	}

	public int getSampleSize(int idx) throws BoxException {		
		// In uniform mode, any index, even one past the sample count, returns the shared size.
		if (uniformSize) {
			return uniformSampleSize;
		}
		if (idx >= sampleSizes.length) {
			throw new BoxException();
		}
		return sampleSizes[idx];
	}

	public int getSampleCount() {
		return sampleCount;
	}

	@Override
	public long getDataSize() {
		if (uniformSize) {
			return super.getDataSize()+8;
		}
		return super.getDataSize()+8+(4*sampleCount);
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException,
			BoxException {
		long s = super.parse(input, start, size);
		uniformSampleSize = input.readInt();
		sampleCount = input.readInt();
		if (sampleCount < 0) {
			throw new BoxException();
		}
		int n = 0;
		// A sample size of zero means every sample has its own size entry
		if (uniformSampleSize == 0) {
			uniformSize = false;
			// Using 4L keeps the product in long arithmetic. The list must fit in the bytes left
			// after the header and the two ints: with size 40 and s 12, 20 bytes remain, which
			// allows up to 5 entries.
			if (4L * sampleCount > size - s - 8) {
				throw new BoxException();
			}
			sampleSizes = new int[sampleCount];
			for (int i = 0; i < sampleCount; i++) {
				sampleSizes[i] = input.readInt();
			}
			n = 4 * sampleCount;
		} else {
			uniformSize = true;
		}
		return s + 8 + n;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("SampleSize ");
		s.append(super.toString()).append(" SampleSize count: ").append(sampleCount).append(" sampleSize: ").append(uniformSampleSize);

		return s.toString();
	}
}
