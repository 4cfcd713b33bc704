package media.player.impl;

public class FileSource {

	public static String toFourCc(int arg0) {
		return null;
	}

	public void attachTrack(TrackReader arg0, int arg1) {
	}

	public TrackBox getTrackBox(int arg0) {
		return null;
	}

	public boolean isExternalData() {
		return false;
	}

	public OdReader getEsDescriptor(int arg0) {
		return null;
	}

	public void closeTrack(int arg0) {
	}

	public String getDataPath(DataEntryBox arg0) {
		return null;
	}

	public int getTotalDuration() {
		return 0;
	}

	public int getTypeCode(int arg0) {
		return 0;
	}

	public int resolveTrackIndex(int arg0, int arg1) {
		return 0;
	}

	public EsDescriptor getDescriptor(int arg0) {
	}

	public void registerStream(TrackInputStream arg0, int arg1) {
	}

	public boolean hasExternalData() {
		return false;
	}

	public void unregisterStream(int arg0) {
	}

	public int getTimeScale() {
		return 0;
	}

	public double getTrackDuration(int arg0) {
		return 0;
	}

	public EsDescriptor getTrackEsDescriptor(int arg0) {
		return null;
	}

	public int getTrackTimeScale(int arg0) {
		return 0;
	}

	public String getDataLocation(DataEntryBox arg0) {
		return null;
	}

	public int getSampleSize(int arg0, int arg1) {
		return 0;
	}

	public byte[] getSampleData(int arg0, int arg1) {
		return null;
	}

	public boolean hasCompositionOffsets(int arg0) {
		return false;
	}

	public int getSampleDuration(int arg0, int arg1) {
		return 0;
	}

	public boolean hasEdits(int arg0) {
		return false;
	}

	public int getEditCount(int arg0) {
		return 0;
	}

	public int getEditMediaTime(int arg0, int arg1) {
		return 0;
	}

	public double getEditRate(int arg0, int arg1) {
		return 0;
	}

	public int getEditDuration(int arg0, int arg1) {
		return 0;
	}

	public double getCompositionOffset(int arg0, int arg1) {
		return 0;
	}

	public boolean hasSyncSampleTable(int arg0) {
		return false;
	}

	public boolean isSyncSample(int arg0, int arg1) {
		return false;
	}

	public boolean hasSampleFlags(int arg0) {
		return false;
	}

	public short getSampleFlags(int arg0, int arg1) {
		return 0;
	}

	public int getHandlerType(int arg0) {
		return 0;
	}

	public int mapToSampleDescription(int arg0, int arg1) {
		return 0;
	}

	public int getTrackInfo(int arg0) {
		return 0;
	}

	public byte[] processSample(int arg0, byte[] arg1, int arg2) {
		return null;
	}

	public static String typeCodeToString(int arg0) {
		return null;
	}
}
