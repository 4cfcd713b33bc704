package media.player.impl;

/** A sample entry of a sample description box ('mp4a', 'mp4v', 'avc1', ...). */
public interface AvcSampleEntryInfo {

	String getType2();

	short getDataReferenceIndex();

	byte[] getDecoderSpecificInfo();

	/** whether the samples are encrypted */
	boolean hasDecoderConfig();

	/** whether the entry has protection scheme info */
	boolean hasSampleInfo();

	/** block size of the protection scheme */
	int getSampleRate();

	/** iv size of the protection scheme */
	int getChannelCount();
}
