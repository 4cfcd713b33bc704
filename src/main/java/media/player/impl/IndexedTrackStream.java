/*
 * Turns an object-descriptor track into a time-ordered list of access units, built once in the
 * constructor. The inherited sample reader is drained first, and each sample is split into its
 * commands. Descriptor updates get their ES references replaced by the track's resolved
 * descriptors, and their times are moved earlier by each stream's estimated decoder delay. The
 * entries are sorted by time and merged into access units, each stored as a TrackSample in
 * seconds. nextSample and reset only walk this prebuilt list by index.
 */
package media.player.impl;

import java.io.IOException;
import java.util.Vector;

public class IndexedTrackStream extends TrackInputStream {
    /**
     * Position of the next element of frames that nextSample hands out; reset sets it back to 0.
     */
    public int index = 0;
    public Vector frames = null;
    private double startTime2 = 0;
    private double duration = 0;

    public IndexedTrackStream(FileSource movie, int trackIndex) throws BoxException {
        super(movie, trackIndex);
        index = 0;
        frames = new Vector();
        // The track is refused before any sample is read if its handler type differs, because
        // buildFrames on the next line reads the whole track eagerly.
        if(movie.getHandlerType(trackIndex) != 0x6F64736D) throw new BoxException(); // 'odsm'
        buildFrames();
    }

    /**
     * Merges the sorted entries into access units. The first entry opens a unit marked as sync,
     * and each later entry is offered to the open unit; when add refuses it, the open unit is
     * closed into a frame and a new one starts with that entry. The last open unit is always
     * appended, so the result is never empty; zero entries throws instead, which lets buildFrames
     * call firstElement and lastElement.
     */
    private Vector groupChunks(TimestampedEntry [] avcTempFrames,int numberOfFrames) throws BoxException,DescriptorParseException {
        Vector results = new Vector();
        if(numberOfFrames == 0) throw new BoxException();

        long time = avcTempFrames[0].getTime();
        BoxReader data = avcTempFrames[0].getEntry();
        OdAccessUnit chunk = new OdAccessUnit(time,data,true);

        for(int i=1; i < numberOfFrames; i++){
        	// Get ready to break the top-level boxes out into different frames...
        	time = avcTempFrames[i].getTime();
            data = avcTempFrames[i].getEntry();

            if (! chunk.add(time, data)) {
            	 results.addElement(buildFrame(chunk));
            	 chunk = new OdAccessUnit(time, data);
            }
        }

        results.addElement(buildFrame(chunk));
        return results;
    }

    private TimestampedEntry [] collectEntries() throws IOException,BoxException,DescriptorParseException {
        Vector avcTempFrames = new Vector();
        TrackSample chunk = null;

        // Calls super.nextSample on purpose: this class overrides nextSample to serve the prebuilt
        // list, so the raw file samples must come from the parent.
        while((chunk = super.nextSample())!= null ){
            addFrames(chunk,avcTempFrames);
        }

        TimestampedEntry [] avcFrames = new TimestampedEntry[avcTempFrames.size()];
        avcTempFrames.copyInto(avcFrames);
        return avcFrames;
    }

    private TrackSample buildFrame(OdAccessUnit collection) throws DescriptorParseException {
        byte [] frameData = collection.toBytes();
        int size = frameData.length;
        // Times are kept in milliseconds while building and converted to seconds here, e.g. 2500
        // gives 2.5, used as both presentation and decode time.
        double timestamp = collection.getTime() / 1000.0;
        return new TrackSample(frameData,size,timestamp,timestamp,collection.isSync());
    }

    @Override
    public double getDuration() { return duration; }

    /**
     * Estimates a delay in milliseconds from the size of sample 0 of the track numbered by the ES
     * id and from the average bitrate: 1000 plus the time to send that sample. For 4000 bytes at
     * 64000 bit/s that is 1000 + 8000*4000/64000 = 1500; a zero bitrate gives just 1000.
     */
    private long computeSampleDuration(FileSource file,EsDescriptor entry) throws BoxException {
        int es = entry.getEsId();
        int length = file.getSampleSize(es,0);
        DecoderConfigDescriptor dcd = entry.getDecoderConfig();
        long bitrate2 = dcd.getAvgBitrate();
        long size = dcd.getBufferSize();
        long delay2 = (bitrate2 == 0) ? 1000 : (1000 + (8000 * length / bitrate2));

        return delay2;
    }
    
    @Override
    public TrackSample nextSample() throws IOException,BoxException {
        return (index == frames.size()) ? null : (TrackSample) frames.elementAt(index++);
    }

    private void buildFrames() throws BoxException {
        try {
            TimestampedEntry [] avcTempFrames = collectEntries();
            int numberOfFrames = avcTempFrames.length;
            // Sorting must come before grouping so that each access unit gathers entries in time
            // order.
            EntrySorter.sort(avcTempFrames, numberOfFrames);
            frames = groupChunks(avcTempFrames, numberOfFrames);

            TrackSample data2 = (TrackSample) frames.firstElement();
            TrackSample data3 = (TrackSample) frames.lastElement();
            this.startTime2 = data2.decodeTime;
            this.duration = data3.decodeTime - startTime2;
        } catch(IOException ex) {
            throw new BoxException(ex.toString());
        } catch(DescriptorParseException ex) {
            throw new BoxException(ex.toString());
        }
    }

    @Override
    public void reset() { index = 0; }

    /**
     * Splits one raw sample into entries appended to the given list, which shadows the frames
     * field. The sample time is turned into whole milliseconds, e.g. 1.25 s becomes 1250.
     */
    private void addFrames(TrackSample chunk, Vector frames) throws IOException,BoxException,DescriptorParseException {
        FileSource movie = getMovie();
        int trackIndex = getTrackIndex();
        OdAccessUnit avcChunk = new OdAccessUnit(chunk.bytes, chunk.length);
        long timestamp = (long)(chunk.timestamp * 1000);
        int size = avcChunk.size();

        for(int j = 0; j < size; j++){
            BoxReader ref = avcChunk.get(j);

            // Resolve each ES reference to its descriptor and keep the earliest start time
            if(ref instanceof ArrayBox){
                ArrayBox specializedBox = (ArrayBox) ref;
                int maxWriteSize = specializedBox.writeSize();

                for(int k = 0;k < maxWriteSize; k++){
                    ObjectDescriptor object = specializedBox.createBox(k);

                    // Starts at the sample time and drops to the earliest time-minus-delay over
                    // all referenced streams; with a time of 5000 and delays of 1500 and 1000, the
                    // entry is placed at 3500.
                    long maxTimeShift = timestamp;
                    for(int l = 0,length = object.getEsDescriptorCount();l < length; l++){
                        int link = ((SampleRef)object.getEsDescriptor(l)).getReference();
                        int actualSD = movie.mapToSampleDescription(trackIndex,link);       // map to a sample description number
                        EsDescriptor esID = movie.getEsDescriptor(actualSD);    // look that up in the track

                        object.setEsDescriptor(l,esID);
                        long delay2 = timestamp - computeSampleDuration(movie,esID);
                        if(delay2 < maxTimeShift) maxTimeShift = delay2;
                    }
                    // Map this in to our saved object
                    ArrayBox updatedBox = new ArrayBox(object);
                    frames.addElement(new TimestampedEntry(updatedBox,maxTimeShift));
                }
            } else if(ref instanceof EntryTable) {
                System.out.println("Warning: updateESD command not tested...");
                EntryTable table = (EntryTable) ref;
                long maxTimeShift = timestamp;

                for(int k = 0, maxWriteSize = table.writeSize();k < maxWriteSize; k++) {
                    SampleRef sref = (SampleRef)table.createBox(k);
                    int link = sref.getReference();
                    int actualSD = movie.mapToSampleDescription(trackIndex,link);       // map to a sample description number
                    EsDescriptor esID = movie.getEsDescriptor(actualSD);    // look that up in the track

                    table.setEntry(k,esID);
                    long delay2 = timestamp - computeSampleDuration(movie,esID);
                    if(delay2 < maxTimeShift) maxTimeShift = delay2;
                }

                frames.addElement(new TimestampedEntry(table,maxTimeShift));
            } else if(ref instanceof EsDescriptorRemove){
                EsDescriptorRemove did = (EsDescriptorRemove)ref;
                frames.addElement(new TimestampedEntry(did,timestamp));
            } else {
                // Map these in as-is.
                frames.addElement(new TimestampedEntry(ref,timestamp));
            }
        }
    }
}
