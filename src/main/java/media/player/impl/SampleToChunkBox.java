package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * Movie sample-to-chunk box.
 */
public class SampleToChunkBox extends FullBox {
	/**
	 * Number of entries (chunk definitions) in this box.
	 */
	private int entryCount = 0;

	/**
	 * Array of first chunk indexes.
	 */
	private int[] firstChunks = null;

	/**
	 * Array of samples/chunk.
	 */
	private int[] samplesPerChunks = null;

	/**
	 * Array of sample description indexes.
	 */
	private int[] sampleDescriptionIndexes = null;

	/**
	 * Creates new, empty SampleToChunkBox with type "stsc".
	 */
	public SampleToChunkBox() throws BoxException {
		// Starts empty
		entryCount = 0;
		// 64 chunks up front for new boxes
		firstChunks = new int[64];
		// with corresponding sample counts
		samplesPerChunks = new int[64];
		// and sample description indexes
		sampleDescriptionIndexes = new int[64];

		// A new box has room for 64 entries but a count of 0.
		super.init(null, "stsc", null);
	}

	/**
	 * Returns total number of entries in the box.
	 * 
	 * @return number of entries
	 */
	public int getEntryCount() {
		return entryCount;
	}

	/**
	 * Returns the index of the first chunk defined by the entry
	 * <code>subindex</code>.
	 * 
	 * @param subindex
	 *            (chunk index E <0,getEntryCount()>
	 * @return int 0-based index of the first chunk defined by the
	 *         <code>subindex</code>.
	 */
	public int getFirstChunk(int subindex) {
		return firstChunks[subindex];
	}

	/**
	 * Returns the index of the sample description within the SampleEntry list.
	 * 
	 * @param subindex
	 *            (chunk index E <0,getEntryCount()>
	 * @return int 0-based index of the sample description within the
	 *         SampleEntry list.
	 */
	public int getSampleDescriptionIndex(int subindex) {
		return sampleDescriptionIndexes[subindex];
	}

	/**
	 * Returns the number of samples within the chunk.
	 * 
	 * @param subindex
	 *            (chunk index E <0,getEntryCount()>
	 * 
	 * @return int number of samples within the chunk.
	 */
	public int getSamplesPerChunk(int subindex) {
		return samplesPerChunks[subindex];
	}

	@Override
	public long getDataSize() {
		// 4 bytes for the count plus 12 bytes per entry. For example, 5 entries give 64 bytes.
		return super.getDataSize() + 4 + 12 * entryCount;
	}

	@Override
	public long parse(final DataInput input, final long filePosition, long size)
			throws IOException, BoxException {
		long bytes = super.parse(input, filePosition, size);
		// Read entry count
		entryCount = input.readInt();
		// Checked before allocating so that a bogus count cannot size the arrays. With 40 bytes
		// left after the header, at most (40-4)/12 = 3 entries fit.
		if (entryCount < 0 || entryCount > (size - bytes - 4) / 12)
			throw new BoxException();
		firstChunks = new int[entryCount];
		samplesPerChunks = new int[entryCount];
		sampleDescriptionIndexes = new int[entryCount];
		// First chunk and description index are stored zero-based. Only the description index is
		// rejected when the stored value is 0; samples per chunk is kept as read.
		for (int i = 0; i < entryCount; ++i) {
			// Translate to zero based indexes
			firstChunks[i] = input.readInt() - 1;
			samplesPerChunks[i] = input.readInt();
			sampleDescriptionIndexes[i] = input.readInt() - 1;
			if (sampleDescriptionIndexes[i] < 0)
				throw new BoxException();
		}
		// Return this box's size
		return bytes + 4 + 12 * entryCount;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("SampleToChunk").append(" ").append(
				super.toString()).append(" Sample2Chunk count: ").append(
				entryCount).toString();
	}
}
