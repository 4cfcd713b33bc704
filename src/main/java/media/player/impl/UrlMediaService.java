package media.player.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

/** An MPEG audio (MP3) file or URL: one audio stream read frame by frame by Mp3Reader. */
public class UrlMediaService extends MediaService {
	private static final int ES_ID = 1;

	private String location = null;
	private long length = -1;
	private long duration = 0;
	private EsDescriptor esd = null;

	public void open(String path) throws IOException {
		location = path;
		length = new File(path).length();
		Mp3Reader reader = openReader();
		try {
			esd = new EsDescriptor(ES_ID, new DecoderConfigDescriptor(reader.getWidth(), reader.getHeight(),
					reader.getTrackCount(), 0L, 0L, reader.getTrackInfo()), new Extras());
			// with the file length in bytes, seek answers the duration in ms
			duration = length > 0 ? reader.seek(length) : 0;
		} finally {
			reader.close();
		}
	}

	@Override
	public void open(URL url) throws IOException {
		if ("file".equals(url.getProtocol())) {
			open(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"));
			return;
		}
		location = url.toString();
		Mp3Reader reader = openReader();
		try {
			esd = new EsDescriptor(ES_ID, new DecoderConfigDescriptor(reader.getWidth(), reader.getHeight(),
					reader.getTrackCount(), 0L, 0L, reader.getTrackInfo()), new Extras());
		} finally {
			reader.close();
		}
	}

	private Mp3Reader openReader() throws IOException {
		InputStream in;
		if (location.indexOf("://") != -1)
			in = new URL(location).openStream();
		else
			in = new FileInputStream(location);
		Mp3Reader reader = new Mp3Reader();
		try {
			reader.init(0, new BufferedInputStream(in));
		} catch (IOException e) {
			in.close();
			throw e;
		}
		return reader;
	}

	public byte[] readHeader() throws DescriptorParseException, IOException {
		LinearSequence iod = new LinearSequence(1, esd);
		iod.setAudioProfile(0xFE);
		return iod.toBytes();
	}

	public Channel openChannel(EsDescriptor es) throws IOException {
		return new PlaybackPump(openReader(), true);
	}

	public long getDuration() {
		return duration;
	}
}
