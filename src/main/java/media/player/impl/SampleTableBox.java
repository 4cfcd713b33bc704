/*
 * Builds per-sample lookup tables for a track's sample table box. After the container parse it
 * requires the sample-to-chunk, time-to-sample, chunk offset, sample size and sample description
 * children. It then walks the chunks in order to give each sample its file offset, description
 * index and sync flag. The per-sample getters read arrays filled by parse, so they only hold real
 * data once parse has succeeded.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class SampleTableBox extends Container {
	private SampleToChunkBox sampleToChunk = null;
	private TimeToSampleBox timeToSample = null;
	private CompositionOffsetBox syncSample = null;
	private ChunkOffsetBox chunkOffset = null;
	private SampleSizeBox sampleSize = null;
	private SampleDescriptionBox sampleDescription = null;
	private SyncSampleBox compositionOffset = null;
	private DegradationPriorityBox handler = null;
	private ShadowSyncSampleBox other = null;
	private int sampleCount = 0;
	private int[] sampleDescriptionIndexes = null;
	private boolean[] sampleSyncFlags = null;
	private ChunkEntry[] sampleEntries = null;
	private long[] sampleOffsets = null;
	private int sampleIndex = 0;

	/**
	 * The 64-slot arrays are placeholders until parse replaces them with arrays sized to the
	 * sample count.
	 */
	public SampleTableBox() throws BoxException {
		sampleCount = 0;
		sampleDescriptionIndexes = new int[64];
		sampleSyncFlags = new boolean[64];
		sampleEntries = new ChunkEntry[64];
		sampleOffsets = new long[64];
		sampleIndex = 0;
		super.init(null, "stbl", null);
	}

	public CompositionOffsetBox getSyncSample() {
		return syncSample;
	}

	public DegradationPriorityBox getHandler() {
		return handler;
	}

	public boolean isSampleSync(int index) {
		return sampleSyncFlags[index];
	}

	public SampleDescriptionBox getSampleDescription() {
		return sampleDescription;
	}

	public long getSampleOffset(int index) {
		return sampleOffsets[index];
	}

	public int getSampleDescriptionIndex(int index) {
		return sampleDescriptionIndexes[index];
	}

	public SampleSizeBox getSampleSize() {
		return sampleSize;
	}

	public SyncSampleBox getCompositionOffset() {
		return compositionOffset;
	}

	public TimeToSampleBox getTimeToSample() {
		return timeToSample;
	}

	/**
	 * Only the first box of each recognised type is kept; a later box of the same type is ignored.
	 */
	@Override
	public void register(IsoBox box) {
		if (box instanceof SampleToChunkBox) {
			if (sampleToChunk == null)
				sampleToChunk = ((SampleToChunkBox) box);
		} else if (box instanceof TimeToSampleBox) {
			if (timeToSample == null)
				timeToSample = ((TimeToSampleBox) box);
		} else if (box instanceof CompositionOffsetBox) {
			if (syncSample == null)
				syncSample = ((CompositionOffsetBox) box);
		} else if (box instanceof ChunkOffsetBox) {
			if (chunkOffset == null)
				chunkOffset = ((ChunkOffsetBox) box);
		} else if (box instanceof SampleSizeBox) {
			if (sampleSize == null)
				sampleSize = ((SampleSizeBox) box);
		} else if (box instanceof SampleDescriptionBox) {
			if (sampleDescription == null)
				sampleDescription = ((SampleDescriptionBox) box);
		} else if (box instanceof SyncSampleBox) {
			if (compositionOffset == null)
				compositionOffset = ((SyncSampleBox) box);
		} else if (box instanceof DegradationPriorityBox) {
			if (handler == null)
				handler = ((DegradationPriorityBox) box);
		} else if ((box instanceof ShadowSyncSampleBox)
				&& (other == null))
			other = ((ShadowSyncSampleBox) box);
	}

	public boolean hasSyncSample() {
		if (syncSample != null) {
			return true;
		}
		return false;
	}

	public boolean hasHandler() {
		if (handler != null)
			return true;
		return false;
	}

	public boolean hasCompositionOffset() {
		if (compositionOffset != null)
			return true;
		return false;
	}

	@Override
	public long parse(DataInput input, long start, long size) throws IOException,
			BoxException {
		// Once the container parse returns, each required child must be registered or a
		// BoxException is thrown; the other boxes may stay null.
		long consumed = super.parse(input, start, size);
		if (sampleToChunk == null)
			throw new BoxException();
		if (timeToSample == null)
			throw new BoxException();
		if (chunkOffset == null)
			throw new BoxException();
		if (sampleSize == null)
			throw new BoxException();
		if (sampleDescription == null) {
			throw new BoxException();
		}
		sampleCount = sampleSize.getSampleCount();
		// A sample count too large to allocate is reported as a BoxException rather than an
		// OutOfMemoryError.
		try {
			sampleDescriptionIndexes = new int[sampleCount];
			sampleSyncFlags = new boolean[sampleCount];
			sampleEntries = new ChunkEntry[sampleCount];
			sampleOffsets = new long[sampleCount];
		} catch (OutOfMemoryError e) {
			throw new BoxException();
		}
		int index = 0;
		// Each sample-to-chunk entry covers chunks from its first chunk up to the chunk before the
		// next entry's first chunk; with first chunks 0 and 2 and five chunk offsets, entry 0
		// covers chunks 0 to 1 and entry 1 covers chunks 2 to 4.
		for (int i = 0; i < sampleToChunk.getEntryCount(); i++) {
			int descriptionIndex = sampleToChunk.getSampleDescriptionIndex(i);
			int samplesPerChunk = sampleToChunk.getSamplesPerChunk(i);
			int firstChunk = sampleToChunk.getFirstChunk(i);
			int lastChunk;
			// The last entry runs to the final chunk in the chunk offset table.
			if (i + 1 == sampleToChunk.getEntryCount())
				lastChunk = chunkOffset.getEntryCount() - 1;
			else {
				lastChunk = sampleToChunk.getFirstChunk(i + 1) - 1;
			}
			for (int k = firstChunk; k <= lastChunk; k++) {
				long sampleOffset = 0L;
				long chunkStart = chunkOffset.getChunkOffset(k);
				
				// Samples of a chunk follow each other from the chunk's offset
				for (int m = 0; m < samplesPerChunk; m++) {
					sampleDescriptionIndexes[index] = descriptionIndex;
					// When no SyncSampleBox is registered every sample is marked sync; otherwise
					// the running sample index is looked up.
					sampleSyncFlags[index] = !hasCompositionOffset() || compositionOffset.isSync(index);
					sampleEntries[index] = null;
					sampleOffsets[index] = (chunkStart + sampleOffset);
					// Each sample's size is added so the next sample starts right after it: with a
					// chunk at 1000 and sizes 10 and 20, the offsets are 1000 and 1010.
					sampleOffset += sampleSize.getSampleSize(index);
					index++;
				}
			}
		}
		// The byte count from the container parse is returned unchanged; building the tables
		// consumes no input.
		return consumed;
	}
}
