package media.player.impl;

import java.io.IOException;

/** An MP4/M4A file: its first audio track, read sample by sample from the sample tables. */
public class Mp4FileService extends MediaService {
	private static final int SOUND_HANDLER = 0x736F756E; // 'soun'

	private FileSource file = null;
	private int trackId = 0;
	private EsDescriptor esd = null;
	private long duration = 0;

	public void open(String path) throws IOException {
		file = new FileSource(path);
		int[] ids = file.getTrackIds();
		for (int i = 0; i < ids.length && esd == null; i++) {
			if (file.getHandlerType(ids[i]) != SOUND_HANDLER)
				continue;
			esd = file.getEsDescriptor(ids[i]);
			trackId = ids[i];
		}
		if (esd == null) {
			file.close();
			throw new IOException("no MPEG-4 audio track in " + path);
		}
		duration = (long) (file.getTrackDuration(trackId) * 1000 / file.getTimeScale());
	}

	public byte[] readHeader() throws DescriptorParseException, IOException {
		LinearSequence iod = new LinearSequence(1, esd);
		iod.setAudioProfile(0xFE);
		return iod.toBytes();
	}

	public Channel openChannel(EsDescriptor es) throws IOException {
		return new SampleFeeder(new TrackReader(file, trackId), true);
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public void close() throws IOException {
		super.close();
		file.close();
	}
}
