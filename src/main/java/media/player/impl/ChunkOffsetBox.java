package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * Data offset box or chunk offset box.
 */
public class ChunkOffsetBox extends FullBox {
	/**
	 * Number of entries (chunks) in the entryCount.
	 */
	private int entryCount = 0;

	/**
	 * Array of chunk offsets, each representing the offset within the file of
	 * the chunk data as defined by the (stco/co64) atoms.
	 */
	private long[] chunkOffsets = null;
	private ChunkEntry[] chunks = null;
	private boolean[] chunkFlags = null;

	/**
	 * Size of the chunk offset entry in the file.
	 */
	private int offsetSize = 0;

	public ChunkOffsetBox() throws BoxException {
		// Must have an empty chunk offset list.
		entryCount = 0;
		// A new box defaults to "stco" with 4-byte entries. It has room for 64 entries but a count
		// of 0.
		chunkOffsets = new long[64];
		chunks = new ChunkEntry[64];
		chunkFlags = new boolean[64];
		offsetSize = 4;
		super.init(null, "stco", null);
	}

	/**
	 * Returns the chunk offset for the specified <code>subindex</code>
	 * (abs. offset within the file).
	 * 
	 * @param subindex
	 *            the chunk offset E <0,
	 *            {@link #getEntryCount() getEntryCount()}-1>.
	 * @return long the chunk offset for the specified <code>subindex</code>
	 *         (abs. offset within the file).
	 */
	public long getChunkOffset(int subindex) {
		return chunkOffsets[subindex];
	}

	/**
	 * Returns total number chunk offset entries.
	 * 
	 * @return number of chunk offset entries
	 */
	public int getEntryCount() {
		return entryCount;
	}

	/**
	 * Initializes a data offset box. Type has to be ("stco"/"co64").
	 * 
	 */
	@Override
	public void init(final IsoBox parent, final String type, final byte[] uuid)
			throws BoxException {
		// Only "stco" (32-bit offsets) and "co64" (64-bit offsets) are accepted.
		if (!("stco".equals(type) || "co64".equals(type)))
			throw new BoxException();
		super.init(parent, type, uuid);
		if ("stco".equals(type)) {
			offsetSize = 4; // sizeof (uint32_t) in stco
		} else {
			offsetSize = 8; // sizeof (uint64_t) in co64
		}
	}

	@Override
	public long getDataSize() {
		// 4 bytes for the count plus one entry per chunk. For example, 10 co64 entries give 4 + 80
		// = 84 bytes.
		return super.getDataSize() + 4 + offsetSize * entryCount;
	}

	@Override
	public long parse(final DataInput input, final long filePosition, long size)
			throws IOException, BoxException {
		long bytes = super.parse(input, filePosition, size);
		// Read entry count
		entryCount = input.readInt();

		// Reinitialize based on the type
		if (getType().equals("stco"))
			init(getParent(), "stco", null);
		else
			init(getParent(), "co64", null);
		// offsetSize must already be set by the init above. The bound keeps all entries inside the
		// box before anything is allocated; with 44 bytes left after the header, stco allows at
		// most (44-4)/4 = 10.
		if (entryCount < 0 || entryCount > (size - bytes - 4) / offsetSize)
			throw new BoxException();
		chunkOffsets = new long[entryCount];
		chunks = new ChunkEntry[entryCount];
		chunkFlags = new boolean[entryCount];
		// Read chunk offsets
		for (int i = 0; i < entryCount; ++i) {
			chunks[i] = null;
			chunkFlags[i] = false;
			// stco offsets are unsigned 32-bit values. The mask keeps offsets of 2^31 or more from
			// turning negative in the long.
			if (offsetSize == 4) {
				// stco
				chunkOffsets[i] = 0x00000000FFFFFFFFL & input.readInt();
			} else {
				// co64
				chunkOffsets[i] = input.readLong();
			}
		}
		return bytes + 4 + offsetSize * entryCount;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("ChunkOffset Type: ").append(
				getType()).append(" ").append(super.toString()).append(
				" count: ").append(entryCount).toString();
	}
}
