/*
 * Box of type maxr holding two 32-bit rates. parse reads them in order, maximum first and then
 * average, and getDataSize adds their 8 bytes.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * MaxRateBox
 * 
 */
public class MaxRateBox extends Box {
	private int maxBitrate = 0;
	private int avgBitrate = 0;

	public MaxRateBox() throws BoxException {
		super.init(null, "maxr", null);
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + 8;
	}

	@Override
	public long parse(DataInput dataInput, long offset, long length)
			throws IOException, BoxException {
		maxBitrate = dataInput.readInt();
		avgBitrate = dataInput.readInt();

		return length;
	}
}
