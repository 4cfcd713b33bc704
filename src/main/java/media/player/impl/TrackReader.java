/*
 * Reads the samples of one track in order. The constructor attaches itself to the FileSource and
 * caches the track's header, media, sample table and optional edit list, along with sample-entry
 * properties. readSample then turns each sample index into an AvcSample carrying file offset,
 * size, start and end times in seconds, and a sync flag, opening the data file on first use. close
 * releases the file and detaches from the FileSource.
 */
package media.player.impl;

import java.io.IOException;
import java.io.RandomAccessFile;

public class TrackReader extends TrackBase implements Track3 {
	private FileSource isoFile = null;
	private int trackIndex = 0;
	private TrackBox trak = null;
	private TrackHeaderBox trackHeader = null;
	private MediaBox mediaBox = null;
	private MediaHeaderBox mediaHeader = null;
	private MediaInformationBox mediaInfo = null;
	private SampleTableBox sampleTable = null;
	private EditListBox editList = null;
	private int timeScale = 0;
	private EsDescriptor sampleDescription = null;
	private boolean isProtected = false;
	private boolean hasIv = false;
	private String dataPath = null;
	private RandomAccessFile dataFile = null;
	private int sampleCount = 0;
	private int sampleIndex = 0;
	private long lastSampleEnd = 0L;
	private boolean sampleFlagN = false;
	private boolean sampleFlagM = false;
	private int sampleBitsL = 0;
	private int sampleBitsK = 0;
	private Extras encryptionInfo = null;
	private long totalSize = 0L;
	private int currentSampleSize = 0;

	public TrackReader(FileSource fileSource, int i) throws IOException {
		sampleIndex = 0;
		lastSampleEnd = 0L;
		sampleFlagN = false;
		sampleFlagM = false;
		sampleBitsL = 0;
		sampleBitsK = 0;
		isoFile = fileSource;
		trackIndex = i;
		isoFile.attachTrack(this, trackIndex);
		trak = isoFile.getTrackBox(trackIndex);
		trackHeader = trak.getTrackHeader();
		mediaBox = trak.getMedia();
		mediaHeader = mediaBox.getMediaHeader();
		mediaInfo = mediaBox.getMediaInfo();
		sampleTable = mediaInfo.getSampleTable();
		if (trak.getEdit() != null)
			editList = trak.getEdit().getEditList();
		sampleCount = sampleTable.getSampleSize().getSampleCount();
		if (isoFile.isExternalData())
			dataFile = openDataFile();
		sampleDescription = isoFile.getEsDescriptor(trackIndex);
		isProtected = sampleDescription == null ? false : sampleDescription
				.getStreamType() == 1;
		timeScale = mediaHeader.getTimescale();
		SampleDescriptionBox sampledescriptionbox ;
		sampledescriptionbox = sampleTable.getSampleDescription();
		AvcSampleEntryInfo avcsampleentryinfo;
		// Values from the first sample entry become the last four constructor arguments of every
		// AvcSample; without such an entry they stay false and 0.
		if (sampledescriptionbox != null
				&& (avcsampleentryinfo = sampledescriptionbox
						.getSampleEntry(0)) != null) {
			sampleFlagN = avcsampleentryinfo.hasDecoderConfig();
			sampleFlagM = avcsampleentryinfo.hasSampleInfo();
			sampleBitsL = avcsampleentryinfo.getSampleRate();
			sampleBitsK = avcsampleentryinfo.getChannelCount();
		}
		return;
	}

	public void close() throws IOException {
		if (dataFile != null) {
			dataFile.close();
			dataFile = null;
		}
		// After close, isoFile is null, so a second close does nothing and readSample throws
		// IOException.
		if (isoFile != null) {
			isoFile.closeTrack(trackIndex);
			isoFile = null;
		}
	}

	public long getTotalSize() {
		return totalSize;
	}

	public FileSource getIsoFile() {
		return isoFile;
	}

	public int getSampleSize() {
		return currentSampleSize;
	}

	public Extras getEncryptionInfo() {
		return encryptionInfo;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	private RandomAccessFile openDataFile() throws BoxException {
		RandomAccessFile randomaccessfile ;
		SampleDescriptionBox sampledescriptionbox = sampleTable
				.getSampleDescription();
		DataReferenceBox dataReferenceBox = mediaInfo.getDataInformation()
				.getDataReference();
		int j = 0;
		int i = sampleTable.getSampleDescriptionIndex(j);
		short k = sampledescriptionbox.getSampleEntry(i)
				.getDataReferenceIndex();
		DataEntryBox dataEntryBox = dataReferenceBox.getDataEntry(k);
		// all samples must refer to the same data entry
		for (int l = 1; l < sampleCount; l++) {
			i = sampleTable.getSampleDescriptionIndex(l);
			k = sampledescriptionbox.getSampleEntry(i)
					.getDataReferenceIndex();
			if (dataReferenceBox.getDataEntry(k) != dataEntryBox)
				throw new BoxException();
		}

		try {
			hasIv = dataEntryBox.isSelfContained();
			dataPath = isoFile.getDataPath(dataEntryBox);
			randomaccessfile = new RandomAccessFile(dataPath, "r");
		} catch (IOException e) {
			throw new BoxException(e.toString());
		}
		return randomaccessfile;
	}

	public AvcSample readSample() throws IOException {
		long delta;
		long temp = 0L;
		if (isoFile == null) {
			throw new IOException();
		}
		if (sampleIndex >= sampleCount) {
			return null;
		}
		RandomAccessFile randomaccessfile = dataFile;
		if (dataFile == null)
			randomaccessfile = dataFile = openDataFile();
		long offset = sampleTable.getSampleOffset(sampleIndex);
		int sampleSize = sampleTable.getSampleSize().getSampleSize(sampleIndex);
		// Start times are cumulative: each sample starts at the previous start plus the previous
		// sample's duration, giving 0, 1024, 2048 for a duration of 1024.
		if (sampleIndex != 0) {
			delta = sampleTable.getTimeToSample().getSampleDuration(sampleIndex - 1);
			temp = lastSampleEnd + delta;
		} else {
			temp = 0L;
			if (editList != null) {
				int j1 = editList.getEntryCount();
				double d7 = 0.0D;
				// leading empty edits delay the first sample
				for (int i1 = 0; i1 < j1 && editList.getMediaTime(i1) == -1L; i1++)
					d7 += editList.getMediaRate(i1)
							* editList.getSegmentDuration(i1);
				// Example: one leading empty edit with rate 1 and duration 2000, a timeScale of
				// 1000 and a total duration of 1000 give temp = 1000 * 2000 / 1000 = 2000.
				temp = (long) (timeScale * d7 / isoFile.getTotalDuration());
			}
		}
		lastSampleEnd = temp;
		double end = temp;
		// The end time is the start plus the value from the sync sample table's getOffset, and
		// equals the start when that table is absent.
		if (sampleTable.hasSyncSample()) {
			long k1 = sampleTable.getSyncSample().getOffset(sampleIndex);
			end = temp + k1;
		}
		boolean flag = true;
		if (sampleTable.hasCompositionOffset())
			flag = sampleTable.getCompositionOffset().isSync(sampleIndex);
		// Ticks become seconds, so with timeScale 1000 a start of 2000 is 2.0. The index passed on
		// is 1-based.
		double d9 = (double) temp / timeScale;
		double d10 = end / timeScale;
		AvcSample avcsample = new AvcSample(randomaccessfile, sampleSize, d9,
				d10, flag, sampleIndex + 1, offset, sampleFlagN, sampleFlagM,
				sampleBitsL, sampleBitsK);
		sampleIndex++;
		return avcsample;
	}
}
