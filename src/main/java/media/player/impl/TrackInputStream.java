/*
 * Reads one track of a movie sample by sample and also exposes the sample bytes as a continuous
 * InputStream. The constructor registers the stream with the FileSource, walks the track's box
 * tree, and opens an external data file when the movie has external data. readSample fetches each
 * sample's bytes and adds the previous sample's duration to get its decode time; leading empty
 * edits delay sample 0. Composition offsets give the presentation time, and AVC samples are
 * rewritten into start-code form. The read methods drain these samples byte by byte, and mark and
 * reset save and restore the whole cursor, including timing.
 */
package media.player.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An InputStream over the samples of a single track of a movie file.
 */
public class TrackInputStream extends InputStream implements Track3 {
    /**
     * Written before every NAL unit by toStartCodes.
     */
    private static final byte[] NAL_START_CODE = new byte[] { 0,0,0,1 };
    private FileSource movie = null;
    private int trackIndex = 0;
    private TrackBox trackBox = null;
    private MediaBox mediaBox = null;
    private MediaHeaderBox mediaInfoBox = null;
    private MediaInformationBox sampleTableBox = null;
    private SampleTableBox sampleTable = null;
    private EditListBox editBox = null;
    private RandomAccessFile dataFile = null;
    private int sampleCount = 0;
    /**
     * sampleIndex is the next sample readSample returns; lastTimestamp is the decode time of the
     * sample it returned last and is the base for the next one.
     */
    private int sampleIndex = 0;
    private double lastTimestamp = 0;
    private Extras extras = null;
    private long startTime = 0;
    private int bytesRead = 0;

    /**
     * The sample being drained by the read methods, its length, and the offset of the next unread
     * byte.
     */
    private byte[] sampleData = null;
    private int sampleLength = 0;
    private int sampleOffset = 0;

    /**
     * Snapshot of the cursor taken by mark and restored by reset.
     */
    private byte[] markData = null;
    private int markLength = 0;
    private int markOffset = 0;
    private double markTimestamp = 0;
    private int markIndex = 0;

    private String codecName = null;
    private boolean avc = false;
    private AvcSampleEntry avcEntry = null;
    private int nalLengthSize = 0;

    public TrackInputStream(FileSource movie, int trackIndex) throws BoxException {
        this.movie = movie;
        this.trackIndex = trackIndex;

        this.movie.registerStream(this, this.trackIndex);

        trackBox = this.movie.getTrackBox(this.trackIndex);
        mediaBox = trackBox.getMedia();
        mediaInfoBox = mediaBox.getMediaHeader();
        sampleTableBox = mediaBox.getMediaInfo();
        sampleTable = sampleTableBox.getSampleTable();

        if(trackBox.getEdit() != null) editBox = trackBox.getEdit().getEditList();

        sampleCount = sampleTable.getSampleSize().getSampleCount();

        // Opening the data file here also checks that all samples share one data entry.
        if(this.movie.hasExternalData()) dataFile = openDataFile();

        AvcSampleEntryInfo entryInfo = sampleTable.getSampleDescription().getSampleEntry(0);
        codecName = entryInfo.getType2();
        // Only sample entry 0 decides the codec name and whether samples are converted to start
        // codes.
        avc = "avc1".equalsIgnoreCase(codecName);

        if(entryInfo instanceof AvcSampleEntry) {
            avcEntry = (AvcSampleEntry)entryInfo;
            nalLengthSize = avcEntry.getAvcProfileIndication();
        }
    }

    /**
     * Converts length-prefixed NAL units into the "Annex B" start-code format.
     */
    private byte[] toStartCodes(final byte[] sampleBuffer, final int off, final int len) {
        // Each input unit is an n-byte big-endian length followed by that many bytes. The first
        // pass sizes the output by adding 4 start-code bytes plus the payload for each unit, and
        // the second pass copies. With n = 4, the 11 bytes 00 00 00 02 a b 00 00 00 01 c become 00
        // 00 00 01 a b 00 00 00 01 c, also 11 bytes.
        final int n = nalLengthSize;
        int dl = 0;
        int i = 0;

        // First compute the size of the start-code format
       for(; i < len;) {
            dl += 4;
            int k = 0;
            for(int j = i, bits = 8 * (n-1); j < i + n; ++j, bits -= 8) k += ((sampleBuffer[j] & 0xFF) << bits);
            i += n; dl += k; i += k;
        }
        byte[] dest = new byte[dl];
        int s = 0, d = 0;
        while(s < len) {
            System.arraycopy(NAL_START_CODE, 0, dest, d, NAL_START_CODE.length);
            d += NAL_START_CODE.length;

            int k = 0;
            for(int j = s, bits = 8 * (n-1); j < s + n; ++j, bits -= 8) k += ((sampleBuffer[j] & 0xFF) << bits);
            s += n;
            System.arraycopy(sampleBuffer, s, dest, d, k);
            s += k; d += k;
        }

        return dest;
    }

    @Override
    public void close() throws IOException {
        if(movie.hasExternalData()) dataFile.close();
        movie.unregisterStream(trackIndex);
        // With movie null, every later read or readSample call throws IOException.
        movie = null;
    }

    private EsDescriptor buildAvcInfo() {
        DecoderSpecific specificInfo = null;
        int streamType = 0;
        int objectType = 0;
        int avgBitrate = 0;

        // Without an AVC sample entry, the descriptor carries zero types and bitrate and no
        // decoder-specific info.
        if(avcEntry != null) {
            SpsInfo sps = new SpsInfo(avcEntry.getPpsData(0),0,avcEntry.getPpsSize(0));
            PpsInfo pps = new PpsInfo(avcEntry.getSpsData(0),0,avcEntry.getSpsSize(0));
            specificInfo = new DecoderSpecific(sps,pps);
            objectType = avcEntry.getVisualHeight();
            streamType = avcEntry.getVisualDepth();
            avgBitrate = avcEntry.getVisualWidth();
        }

        DecoderConfigDescriptor decoderDescriptor = new DecoderConfigDescriptor((byte) 0x7F, (byte) 0x04, objectType, streamType, avgBitrate, specificInfo);
        Extras extras = new Extras();
        EsDescriptor descriptor = new EsDescriptor(0, decoderDescriptor, extras);
        return descriptor;
    }

    // This is used to increment the timestamp from sample to sample.
    private double addTime(double a,int b,int c) { return a + (double)b / (double)c; }

    public double getDuration() throws BoxException {
        // Divides the track duration by the movie's time scale, e.g. 90000 over 600 gives 150
        // seconds.
        double timeScale = movie.getTimeScale();
        double duration = movie.getTrackDuration(trackIndex);
        return(duration / timeScale);
    }

    public EsDescriptor getSampleDescription() throws BoxException, IOException {
        EsDescriptor sampleTypeInfo = null;
        if(avc) sampleTypeInfo = buildAvcInfo();
        else sampleTypeInfo = movie.getTrackEsDescriptor(trackIndex);
        return sampleTypeInfo;
    }

    public int getTrackIndex() { return this.trackIndex; }
    public long getStartTime() { return startTime; }
    public FileSource getMovie() { return this.movie; }
    public int getBytesRead() {return bytesRead;}
    public Extras getExtras() { return extras; }
    public int getTimeScale() throws BoxException { return movie.getTrackTimeScale(trackIndex); }

    @Override
    public synchronized void mark(int readlimit) {
        // readlimit is not used; the whole current sample is kept, so reset can return here after
        // any amount of reading.
        markTimestamp = lastTimestamp;
        markIndex = sampleIndex;
        markData = sampleData;
        markLength = sampleLength;
        markOffset = sampleOffset;
    }

    @Override
    public boolean markSupported() { return true; }

    private RandomAccessFile openDataFile() throws BoxException {
        //
        // Requirement #1:
        // Each sample description must reference the same data file...
        //
        final SampleDescriptionBox sampleDescription = sampleTable.getSampleDescription();
        final DataReferenceBox referenceBox = sampleTableBox.getDataInformation().getDataReference();
        // Sample 0 fixes the data entry; every other sample must resolve to the same object,
        // compared by reference, or BoxException is thrown.
        final int sampleDescriptionIndex = sampleTable.getSampleDescriptionIndex(0);
        final short dataRefIndex = sampleDescription.getSampleEntry(sampleDescriptionIndex).getDataReferenceIndex();
        final DataEntryBox dataBox = referenceBox.getDataEntry(dataRefIndex);

        for(int i = 1; i < sampleCount; ++i) {
            int sampleDescIndex = sampleTable.getSampleDescriptionIndex(i);
            short dataRefIndex2 = sampleDescription.getSampleEntry(sampleDescIndex).getDataReferenceIndex();
            DataEntryBox boxTemp = referenceBox.getDataEntry(dataRefIndex2);
            if(boxTemp != dataBox) throw new BoxException();
        }

        RandomAccessFile dataFile = null;

        try {
            String location = movie.getDataLocation(dataBox);
            dataFile = new RandomAccessFile(location, "r");
        } catch(IOException ex) {
            throw new BoxException(ex.toString());
        }
        //
        return dataFile;
    }

    @Override
    public int read() throws IOException {
        if(movie == null) throw new IOException();

        TrackSample data = null;
        int result = 0;

        try {
            // Loops rather than reading once so that zero-length samples are skipped; -1 is
            // returned only at the end of the track.
            while(sampleData == null || sampleOffset >= sampleLength) {
                data = readSample(true);
                if(data == null) return -1;
                sampleData = data.bytes;
                sampleLength = data.length;
                sampleOffset = 0;
            }
        } catch(BoxException e) {
            throw new IOException(e.toString());
        }

        result = sampleData[sampleOffset++] & 0xFF;
        return result;
    }

    @Override
    public int read(byte[] buf,int off,int len) throws IOException {
        if(movie == null) throw new IOException();
        if(buf.length < len) throw new IOException();

        TrackSample data = null;
        int remain = len;
        int destOffset = off;
        boolean naluStart = false;

        try {
            while(remain > 0) {
                while(sampleData == null || sampleOffset >= sampleLength) {
                    data = readSample(true);
                    // Returns -1 only when nothing was copied; otherwise it returns the partial
                    // count, e.g. asking for 10 with 6 bytes left and no further samples returns
                    // 6.
                    if(data == null) return (len == remain ? -1 : len-remain);
                    this.sampleData = data.bytes;
                    this.sampleLength = data.length;
                    this.sampleOffset = 0;
                }

                // Copies up to the end of the current sample, then loops to the next one. With 6
                // bytes left and 10 wanted, 6 are copied here and 4 from the next sample, leaving
                // sampleOffset at 4.
                int bytesToRead = (remain > sampleLength - sampleOffset ? sampleLength - sampleOffset : remain);
                
                System.arraycopy(sampleData, sampleOffset, buf, destOffset, bytesToRead);

                remain -= bytesToRead;
                destOffset += bytesToRead;
                sampleOffset += bytesToRead;
            }
        } catch(BoxException e) {
            throw new IOException(e.toString());
        }

        return len - remain;
    }

    /**
     * Returns the next sample including its data.
     */
    public TrackSample nextSample() throws IOException, BoxException {
        return readSample(true);
    }

    // AVC data is converted to start-code format.
    public TrackSample readSample(boolean includeData) throws BoxException, IOException {
        if(movie == null) throw new IOException();
        // No more samples
        if(sampleIndex >= sampleCount) {
            if(movie.hasExternalData()) this.dataFile.close();
            return null;
        }

        int sampleLength = movie.getSampleSize(trackIndex, sampleIndex);
        byte[] sampleData = null;

        // With includeData false, only the size and timing are produced and the data stays null.
        if(includeData) {
            if(movie.hasExternalData())
                sampleData = this.readSampleBytes(sampleIndex);
            else                 
                sampleData = movie.getSampleData(trackIndex, sampleIndex);
            
            // The stored size and the bytes actually read must agree, otherwise BoxException is
            // thrown.
            if(sampleLength != sampleData.length) throw new BoxException();
        }

        boolean changeParity = movie.hasCompositionOffsets(trackIndex);

        // Find the timestamp
        double timeStamp = 0;
        // Decode times accumulate as the previous time plus the previous sample's duration over
        // the track time scale, e.g. 2.0 + 1001/30000 ≈ 2.0334 s. This is why mark and reset carry
        // lastTimestamp along with sampleIndex.
        if(sampleIndex != 0) timeStamp = addTime(lastTimestamp, movie.getSampleDuration(trackIndex, sampleIndex - 1), movie.getTrackTimeScale(trackIndex));
        else {
            // Leading empty edits delay the start of the track
            if(movie.hasEdits(trackIndex)){
                int totalEmptyTime = 0;

                int entryCount = movie.getEditCount(trackIndex);

                // Find the first non-empty list element
                for(int i = 0; i < entryCount; i++){
                    // Empty edits have media time -1. Their rate times duration is summed into an
                    // int until the first real edit, then converted with the movie time scale.
                    // Edits of 600 and 300 at rate 1 with scale 600 start sample 0 at 1.5 s.
                    if(movie.getEditMediaTime(trackIndex, i) == -1) totalEmptyTime += ((double) movie.getEditRate(trackIndex, i) * movie.getEditDuration(trackIndex, i));
                    else break;
                }

                if(totalEmptyTime > 0) timeStamp = addTime(0, totalEmptyTime, movie.getTimeScale());
            }
        }

        lastTimestamp = timeStamp;

        double presentationTime = timeStamp;
        if(changeParity) {
            double compositionOffset = movie.getCompositionOffset(trackIndex, sampleIndex);
            double offsetTime = movie.getTrackTimeScale(trackIndex);
            // Composition offsets are in the track time scale; an offset of 1001 at 30000 adds
            // about 0.0334 s, to the presentation time only.
            presentationTime = timeStamp + compositionOffset / offsetTime;
        }

        // Need to know if this is a sync frame or not...
        boolean isRAP = true;
        // Without a sync sample table, every sample counts as a sync sample.
        if(movie.hasSyncSampleTable(trackIndex)) isRAP = movie.isSyncSample(trackIndex, sampleIndex);

        short rapFlags = 0;
        if(movie.hasSampleFlags(trackIndex)) rapFlags = movie.getSampleFlags(trackIndex, sampleIndex);

        // The index advances before the AVC rewrite, and the returned length is the rewritten
        // length, not the stored size.
        sampleIndex++;

        if(this.avc && sampleData != null) {
            sampleData = this.toStartCodes(sampleData, 0, sampleLength);
            sampleLength = sampleData.length;
        }
        
        final TrackSample result = new TrackSample(sampleData, sampleLength, presentationTime, timeStamp, isRAP, rapFlags);
        return result;
    }

    private byte[] readSampleBytes(int index) throws IOException, BoxException {
        // Seeks to the sample's absolute offset from the sample table; readFully throws
        // EOFException if the file ends first.
        long position = sampleTable.getSampleOffset(index);
        int length2 = sampleTable.getSampleSize().getSampleSize(index);
        byte[] data2 = new byte[length2];
        dataFile.seek(position);
        dataFile.readFully(data2);
        return data2;
    }

    @Override
    public void reset() {
        lastTimestamp = markTimestamp;
        sampleIndex = markIndex;
        sampleData = markData;
        sampleLength = markLength;
        sampleOffset = markOffset;
    }
}
