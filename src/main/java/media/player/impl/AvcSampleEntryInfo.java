package media.player.impl;

public interface AvcSampleEntryInfo {

	boolean isSampleFlagN();

	boolean isSampleFlagM();

	int getSampleBitsL();

	int getSampleBitsK();

	String getFormat();
}
