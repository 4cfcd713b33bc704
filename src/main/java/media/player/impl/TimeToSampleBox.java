/*
 * Parses a time-to-sample table of (count, delta) runs and expands it into one duration per
 * sample, so getSampleDuration can look up any sample number directly. Until parse runs, the
 * arrays hold 64 zeros.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * Defines the mapping between time and sample number.
 * 
 * 
 * @ingroup iso14496
 */
public class TimeToSampleBox extends FullBox {
    private int entryCount = 0;

    private int[] sampleCounts = null;

    private int[] sampleDeltas = null;
	
	private int totalSamples = 0;
	
	private int[] sampleDurations = null;

    public TimeToSampleBox() throws BoxException {
        //empty box
        entryCount = 0;
        sampleCounts = new int[64];
        sampleDeltas = new int[64];
		totalSamples = 0;
		sampleDurations = new int[64];

        super.init(null, "stts", null);
    }

    /**
     * Get the duration (in media timescale) required for each audio/video
     * sampleno.
     * 
     * @param no
     *            given sampleno
     * @return duration of that sample
     * @exception BoxException
     *                when invalid sampleno
     */
    public int getSampleDuration(int no) throws BoxException {
		// Sample numbers past the expanded table throw; before parse, indexes below 64 return
		// zero.
		if(no >= sampleDurations.length)
		    throw new BoxException();
        return sampleDurations[no];
    }

    @Override
    public long getDataSize() {
        return super.getDataSize() + 4 + 8 * entryCount;
    }

    @Override
    public long parse(DataInput in, long offset, long size) throws IOException,
            BoxException {
        long origSize = super.parse(in, offset, size);
        entryCount = in.readInt();
        // Each run takes 8 bytes after the header and the 4-byte count, e.g. size 40 with a
        // 12-byte header allows at most (40-12-4)/8 = 3 runs.
        if (entryCount < 0 || entryCount > (size - origSize - 4) / 8)
            throw new BoxException();
        sampleCounts = new int[entryCount];
        sampleDeltas = new int[entryCount];
		totalSamples = 0;
        for (int i = 0; i < entryCount; i++) {
            sampleCounts[i] = in.readInt();
			totalSamples += sampleCounts[i];
            sampleDeltas[i] = in.readInt();
        }
		// Each sample gets its own slot: runs (3, 100) and (2, 50) expand to {100, 100, 100, 50,
		// 50}.
		sampleDurations = new int[totalSamples];

		int sampleno = 0;

	    for(int i = 0; i < entryCount; i++)
		{
			for(int j = 0; j < sampleCounts[i]; j++)
			{
			    sampleDurations[sampleno] = sampleDeltas[i];
				sampleno++;
			}
		}
		
        return origSize + 4 + 8 * entryCount;
    }

    @Override
    public String toString() {
        return "TimeToSample " + super.toString() + " Time2Sample count: "
                + new Integer(entryCount);
    }
}
