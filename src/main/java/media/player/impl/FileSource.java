package media.player.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * An ISO base media (MP4/M4A/MOV) file: its box tree and the tracks of its
 * movie box, addressed by track id, with their sample tables.
 */
public class FileSource {
	private final String path;
	private final RandomAccessFile file;
	private final RootBox root;
	private final MovieBox movie;
	private final Hashtable readers = new Hashtable();
	private final Hashtable streams = new Hashtable();

	public FileSource(String path) throws IOException {
		this.path = path;
		file = new RandomAccessFile(path, "r");
		try {
			root = new RootBox();
			root.parse(file, 0, file.length());
			MovieBox moov = null;
			for (int i = 0; i < root.getChildCount(); i++)
				if (root.getChild(i) instanceof MovieBox)
					moov = (MovieBox) root.getChild(i);
			if (moov == null)
				throw new BoxException("no movie box in " + path);
			movie = moov;
		} catch (IOException e) {
			file.close();
			throw e;
		}
	}

	public void close() throws IOException {
		file.close();
	}

	public static String toFourCc(int code) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++)
			c[i] = (char) ((code >>> (24 - 8 * i)) & 0xFF);
		return new String(c);
	}

	public static String typeCodeToString(int code) {
		return toFourCc(code);
	}

	/** The track ids of the movie in ascending order. */
	public int[] getTrackIds() throws BoxException {
		int[] ids = new int[movie.getTrackCount()];
		int id = 0;
		for (int i = 0; i < ids.length; i++)
			ids[i] = id = movie.nextTrackId(id);
		return ids;
	}

	public void attachTrack(TrackReader reader, int track) {
		readers.put(new Integer(track), reader);
	}

	public void closeTrack(int track) {
		readers.remove(new Integer(track));
	}

	public void registerStream(TrackInputStream stream, int track) {
		streams.put(new Integer(track), stream);
	}

	public void unregisterStream(int track) {
		streams.remove(new Integer(track));
	}

	public TrackBox getTrackBox(int track) throws BoxException {
		return movie.getTrack(track);
	}

	private SampleTableBox getSampleTable(int track) throws BoxException {
		return getTrackBox(track).getMedia().getMediaInfo().getSampleTable();
	}

	/** Whether some track keeps its media data in another file. */
	public boolean isExternalData() {
		try {
			int[] ids = getTrackIds();
			for (int i = 0; i < ids.length; i++) {
				DataReferenceBox dref = getTrackBox(ids[i]).getMedia().getMediaInfo().getDataInformation()
						.getDataReference();
				for (int j = 0; j < dref.getChildCount(); j++)
					if (!dref.getDataEntry(j).isSelfContained())
						return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public boolean hasExternalData() {
		return isExternalData();
	}

	/** The file that holds the data of the entry: this file, or the url it names beside it. */
	public String getDataPath(DataEntryBox entry) {
		if (entry.isSelfContained() || !(entry instanceof DataEntryUrlBox))
			return path;
		byte[] loc = ((DataEntryUrlBox) entry).getLocation();
		int len = 0;
		while (len < loc.length && loc[len] != 0)
			len++;
		String name = new String(loc, 0, len);
		if (name.startsWith("file://"))
			name = name.substring(7);
		File f = new File(name);
		if (!f.isAbsolute())
			f = new File(new File(path).getParentFile(), name);
		return f.getPath();
	}

	public String getDataLocation(DataEntryBox entry) {
		return getDataPath(entry);
	}

	/** The ES descriptor of the track's first sample entry ('esds'), with the track id as ES id. */
	public EsDescriptor getEsDescriptor(int track) throws BoxException {
		SampleDescriptionBox stsd = getSampleTable(track).getSampleDescription();
		if (stsd == null || stsd.getEntryCount() == 0)
			return null;
		byte[] esds = stsd.getSampleEntry(0).getDecoderSpecificInfo();
		if (esds == null || esds.length == 0 || (esds[0] & 0xFF) != 0x03)
			return null;
		try {
			return new EsDescriptor(track, esds, esds.length);
		} catch (DescriptorParseException e) {
			throw new BoxException("bad esds in track " + track);
		}
	}

	public EsDescriptor getDescriptor(int track) throws BoxException {
		return getEsDescriptor(track);
	}

	public EsDescriptor getTrackEsDescriptor(int track) throws BoxException {
		return getEsDescriptor(track);
	}

	/** Non-null when the samples of the track can be handed on as they are. */
	public EsDescriptor getTrackInfo(int track) throws BoxException {
		SampleDescriptionBox stsd = getSampleTable(track).getSampleDescription();
		if (stsd.getEntryCount() > 0 && stsd.getSampleEntry(0).hasDecoderConfig())
			return null;
		return getEsDescriptor(track);
	}

	/**
	 * Hands on a sample of a protected track. Its keys come from a key
	 * management server that is not reachable here, so the data stays as read.
	 */
	public byte[] processSample(int track, byte[] data, int size) {
		return data;
	}

	/** The movie's timescale (units per second). */
	public int getTimeScale() {
		return movie.getMovieHeader().getTimescale();
	}

	public int getTotalDuration() {
		return getTimeScale();
	}

	/** Track duration in the movie's timescale. */
	public double getTrackDuration(int track) throws BoxException {
		return getTrackBox(track).getTrackHeader().getDuration();
	}

	public int getTrackTimeScale(int track) throws BoxException {
		return getTrackBox(track).getMedia().getMediaHeader().getTimescale();
	}

	/** The handler type of the track ('soun', 'vide', 'odsm', 'sdsm', ...). */
	public int getHandlerType(int track) throws BoxException {
		return getTrackBox(track).getMedia().getHandler().getComponentType();
	}

	public int getTypeCode(int track) throws BoxException {
		return getHandlerType(track);
	}

	/** The id of the track that the track's 'mpod' reference names at the (1-based) index. */
	public int resolveTrackIndex(int track, int refIndex) throws BoxException {
		TrackReferenceBox tref = getTrackBox(track).getSampleTable();
		TrackReferenceTypeAtom mpod = tref == null ? null : tref.getReferences("mpod");
		if (mpod == null || refIndex < 1 || refIndex > mpod.getCount())
			throw new BoxException("no track reference " + refIndex);
		return mpod.getTrackId(refIndex - 1);
	}

	public int mapToSampleDescription(int track, int refIndex) throws BoxException {
		return resolveTrackIndex(track, refIndex);
	}

	public int getSampleSize(int track, int sample) throws BoxException {
		return getSampleTable(track).getSampleSize().getSampleSize(sample);
	}

	public synchronized byte[] getSampleData(int track, int sample) throws IOException {
		SampleTableBox stbl = getSampleTable(track);
		byte[] data = new byte[stbl.getSampleSize().getSampleSize(sample)];
		file.seek(stbl.getSampleOffset(sample));
		file.readFully(data);
		return data;
	}

	public int getSampleDuration(int track, int sample) throws BoxException {
		return getSampleTable(track).getTimeToSample().getSampleDuration(sample);
	}

	public boolean hasCompositionOffsets(int track) throws BoxException {
		return getSampleTable(track).hasSyncSample();
	}

	/** The composition offset of the sample in media time units. */
	public double getCompositionOffset(int track, int sample) throws BoxException {
		return getSampleTable(track).getSyncSample().getOffset(sample);
	}

	public boolean hasSyncSampleTable(int track) throws BoxException {
		return getSampleTable(track).hasCompositionOffset();
	}

	public boolean isSyncSample(int track, int sample) throws BoxException {
		return getSampleTable(track).getCompositionOffset().isSync(sample);
	}

	public boolean hasSampleFlags(int track) throws BoxException {
		return getSampleTable(track).hasHandler();
	}

	public short getSampleFlags(int track, int sample) throws BoxException {
		return (short) getSampleTable(track).getHandler().getPriority(sample);
	}

	private EditListBox getEditList(int track) throws BoxException {
		EditBox edts = getTrackBox(track).getEdit();
		return edts == null ? null : edts.getEditList();
	}

	public boolean hasEdits(int track) throws BoxException {
		return getEditList(track) != null;
	}

	public int getEditCount(int track) throws BoxException {
		return getEditList(track).getEntryCount();
	}

	public int getEditMediaTime(int track, int entry) throws BoxException {
		return (int) getEditList(track).getMediaTime(entry);
	}

	public double getEditRate(int track, int entry) throws BoxException {
		return getEditList(track).getMediaRate(entry);
	}

	public int getEditDuration(int track, int entry) throws BoxException {
		return (int) getEditList(track).getSegmentDuration(entry);
	}
}
