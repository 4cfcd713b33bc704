package media.player.impl;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Mp3Codec on JLayer (javazoom): the frames are queued into one Bitstream, so the
 * Layer III bit reservoir carries over from frame to frame.
 */
public class Mp3CodecImpl implements Mp3Codec {

	private FrameQueue queue = null;
	private Bitstream bitstream = null;
	private Decoder decoder = null;
	private Header header = null;
	private int mode = 0;

	public static void preload() throws ClassNotFoundException {
		// loads the Layer III tables before the first frame
		Class.forName("javazoom.jl.decoder.LayerIIIDecoder");
	}

	public void initialize() {
		reset(0, false);
	}

	public void reset(int mode, boolean keepInput) {
		this.mode = mode;
		if (queue == null || !keepInput)
			queue = new FrameQueue();
		bitstream = null;
		decoder = new Decoder();
		header = null;
	}

	public void getFrameInfo(int[] version, int[] layer, int[] crc, int[] rate, int[] channels, int[] mode,
			int[] header, int[] frameBytes, int[] bitrate) {
		Header h = this.header;
		if (h == null)
			return;
		version[0] = h.version();
		layer[0] = h.layer();
		crc[0] = h.checksums() ? 1 : 0;
		rate[0] = h.frequency() >> this.mode;
		channels[0] = h.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
		mode[0] = h.mode();
		header[0] = h.getSyncHeader();
		frameBytes[0] = h.calculate_framesize();
		bitrate[0] = h.bitrate();
	}

	public boolean decode(byte[] data, int offset, int length, short[] pcm, int pcmOffset, int pcmLength,
			int[] pcmStart, int[] produced, int flags, int[] consumed) {
		queue.append(data, offset, length);
		consumed[0] = length;
		pcmStart[0] = pcmOffset;
		produced[0] = 0;
		try {
			if (bitstream == null)
				bitstream = new Bitstream(queue);
			Header h = bitstream.readFrame();
			if (h == null)
				return false;
			header = h;
			SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
			bitstream.closeFrame();
			short[] samples = out.getBuffer();
			int channels = out.getChannelCount();
			int step = 1 << mode;
			int n = 0;
			// keep every (1 << mode)th sample of each channel
			for (int i = 0; i + channels <= out.getBufferLength() && n + channels <= pcmLength; i += channels * step)
				for (int c = 0; c < channels; c++)
					pcm[pcmOffset + n++] = samples[i + c];
			produced[0] = n;
			return n > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** The queued frame bytes, read by the Bitstream; empty reads end the current frame. */
	private static class FrameQueue extends InputStream {
		private byte[] buf = new byte[8192];
		private int start = 0;
		private int end = 0;

		void append(byte[] data, int offset, int length) {
			if (end + length > buf.length) {
				byte[] grown = new byte[Math.max(buf.length, (end - start + length) * 2)];
				System.arraycopy(buf, start, grown, 0, end - start);
				end -= start;
				start = 0;
				buf = grown;
			}
			System.arraycopy(data, offset, buf, end, length);
			end += length;
		}

		public int read() {
			return start < end ? buf[start++] & 0xff : -1;
		}

		public int read(byte[] b, int off, int len) {
			if (len == 0)
				return 0;
			if (start >= end)
				return -1;
			int n = Math.min(len, end - start);
			System.arraycopy(buf, start, b, off, n);
			start += n;
			return n;
		}

		public int available() {
			return end - start;
		}
	}
}
