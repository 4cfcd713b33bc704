package media.player.impl;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

/**
 * Implements the edit list that provide information that can be used to map
 * the presentation timeline to the media timeline.
 * <p>
 * Each box contains a list of mappings that can be used to establish the
 * presentation time of that track.
 * </p>
 * 
 * @ingroup iso14496
 */
public class EditListBox extends FullBox {
	/** Number of mapping entries */
	public int entryCount = 0;

	/** Track duration for each entry */
	public long[] segmentDurations = null;

	/** Starting times in media timescale */
	public long[] mediaTimes = null;

	/** Media rates for each entry */
	private Vector mediaRates = null; //double

	/** Creates default edit list box */
	public EditListBox() throws BoxException {
		//empty
		entryCount = 0;
		segmentDurations = new long[64];
		mediaTimes = new long[64];
		mediaRates = new Vector(); //double

		super.init(null, "elst", null);
	}

	/**
	 * Gets the number of mapping entries.
	 * 
	 * @return entry count
	 */
	public int getEntryCount() {
		return entryCount;
	}

	/**
	 * Gets media rate for given segment.
	 * 
	 * @param index
	 *            0-based index into mapping list
	 * @return media rate
	 */
	public double getMediaRate(int index) {
		return ((Double) mediaRates.elementAt(index)).doubleValue();
	}

	/**
	 * Gets media time for given segment.
	 * 
	 * @param index
	 *            0-based index into mapping list
	 * @return media time
	 */
	public long getMediaTime(int index) {
		return mediaTimes[index];
	}

	/**
	 * Gets segment duration for given segment.
	 * 
	 * @param index
	 *            0-based index into mapping list
	 * @return segment duration
	 */
	public long getSegmentDuration(int index) {
		return segmentDurations[index];
	}

	@Override
	public long getDataSize() {
		int entrySize = 12 + (getVersion() != 0 ? 8 : 0);
		return super.getDataSize() + 4 + entrySize * entryCount;
	}

	@Override
	public long parse(DataInput in, long offset, long size) throws IOException,
			BoxException {
		long origSize = super.parse(in, offset, size);
		entryCount = in.readInt();
		if (entryCount < 0 || entryCount > (size - origSize - 4) / (getVersion() == 0 ? 12 : 20))
			throw new BoxException();
		segmentDurations = new long[entryCount];
		mediaTimes = new long[entryCount];
		mediaRates.removeAllElements();
		double rate;
		for (int i = 0; i < entryCount; i++) {
			if (getVersion() == 0) {
				segmentDurations[i] = in.readInt();
				mediaTimes[i] = in.readInt();
			}
			else {
				segmentDurations[i] = in.readLong();
				mediaTimes[i] = in.readLong();
			}

			// read the media rate info
			double f1 = (double) in.readShort();
			int f2 = in.readShort();
			double rateFraction = (double) f2 / 65536.0;
			if (f1 < 0) {
				rateFraction = -rateFraction;
			}
			rate = f1 + rateFraction;
			
			mediaRates.addElement(new Double(rate));

		}
		int entrySize = 12 + (getVersion() != 0 ? 8 : 0);
		return origSize + 4 + entrySize * entryCount;

	}

	@Override
	public String toString() {
		return "EditList " + super.toString() + " Edit list count: "
				+ new Integer(entryCount);
	}

}
