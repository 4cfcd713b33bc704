package media.player.impl;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

/**
 * Implements the time to composition time offset.
 * <p>
 * By default composition time is identical for decoding time. Using this box
 * allows out of order decoding where there is no requirement for more complex
 * edit lists.
 * </p>
 * 
 * @ingroup iso14496
 */
public class CompositionOffsetBox extends FullBox {
	/** Internal list of offsets for each sample. */
	private Vector offsets = null; //int

	public CompositionOffsetBox() throws BoxException {
		// empty
		offsets = new Vector(); //int
		super.init(null, "ctts", null);
	}

	/**
	 * Sum the number of distinct entries in the offsets vector.
	 * 
	 * @return number of distinct runs
	 */
	private int countRuns() {
		if (offsets.isEmpty()) {
			return 0;
		}
		int count = 1;
		int offset1 = getOffset(0);
		int offset2;
		for (int i = 1; i < offsets.size(); i++) {
			offset2 = getOffset(i);
			if (offset2 != offset1) {
				count++;
			}
			offset1 = offset2;
		}

		return count;
	}

	/**
	 * Get the composition to decode offset (sample time + offset = composition
	 * time)
	 * 
	 * @param i
	 *            index number
	 * @return offset value
	 */
	public int getOffset(int i) {
		if(i >= 0 && i < offsets.size()) {
			return ((Integer) offsets.elementAt(i)).intValue();
		}
		return 0;
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + 4 + 8 * countRuns();
	}

	@Override
	public long parse(DataInput in, long offset, long size) throws IOException,
			BoxException {
		int sampleCount = 0;
		int sampleOffset = 0;
		long origSize = super.parse(in, offset, size);
		int entryCount = in.readInt();
		if (entryCount < 0 || entryCount > (size - origSize - 4) / 8)
			throw new BoxException();
		for (int i = 0; i < entryCount; i++) {
			sampleCount = in.readInt();
			sampleOffset = in.readInt();
            // counts this large are taken as values in the other byte order
			if (sampleCount > 0x00100000) {
                sampleCount = EndianUtil.swapEndian(sampleCount);
                sampleOffset = EndianUtil.swapEndian(sampleOffset);				
			}
			for (int j = 0; j < sampleCount; j++) {
				offsets.addElement(new Integer(sampleOffset));
			}
		}
		return origSize + 4 + 8 * entryCount;
	}

	@Override
	public String toString() {
		return "CompositionOffset " + super.toString()
				+ " CompositionOffset count: " + new Integer(countRuns());
	}
}
