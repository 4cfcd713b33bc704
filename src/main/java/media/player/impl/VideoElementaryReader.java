/*
 * Splits a raw video elementary stream into one frame per picture by scanning a growable byte
 * buffer for start codes. Each frame gets a key-frame flag and pts/dts taken from its picture
 * header. init reads the stream header to pick the decoder descriptor and one of two scanning
 * modes. In the isMpeg4 mode it prefetches up to five frames into pending, which createTrack hands
 * out before reading more. readPacket drives fillBuffer, findStartCode and growBuffer, which all
 * share buffer, bufferPos and bufferEnd.
 */
package media.player.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class VideoElementaryReader extends MediaFileParser {
	private InitialObjectDescriptor decoder;
	private InputStream input;
	private byte[] buffer;
	private int bufferPos;
	private int bufferEnd;
	private boolean endOfInput;
	private boolean isMpeg4;
	private int frameSize;
	private long pts;
	private long dts;
	private boolean keyFrame;
	private long clock;
	private int pictureType;
	private Vector pending;
	private boolean hasPending;
	private long timeAccum;
	private long lastIndex;
	private int frameDuration;
	private long savedTime;
	private boolean wrapped;
	private long savedPts;
	private int lastTicks;
	private long ticks;
	private long startTicks;
	private int profile;

	public VideoElementaryReader() {
		decoder = null;
		input = null;
		buffer = null;
		bufferPos = 0;
		bufferEnd = 0;
		endOfInput = false;
		isMpeg4 = false;
		frameSize = 0;
		pts = 0L;
		dts = 0L;
		keyFrame = false;
		clock = 0L;
		pictureType = 0;
		pending = null;
		hasPending = false;
		timeAccum = 0L;
		lastIndex = 0L;
		frameDuration = 0;
		savedTime = 0L;
		wrapped = false;
		savedPts = 0L;
		lastTicks = 0;
		ticks = 0L;
		startTicks = 0L;
		profile = 0;
		buffer = new byte[40960];
		pictureType = 0;
	}

	/**
	 * Grows by half while under 0x80000 bytes, then by a fixed 0x19000, and throws once past
	 * 0x100000. From 40960 the first steps are 61440 and 92160. Unread bytes move to the front.
	 */
	private void growBuffer() throws IOException {
		int size = buffer.length;
		if (size > 0x100000)
			throw new IOException("The access unit is too big !");
		if (size < 0x80000)
			size += size >> 1;
		else
			size += 0x19000;
		byte[] grown = new byte[size];
		System.arraycopy(buffer, bufferPos, grown, 0, bufferEnd);
		buffer = grown;
		bufferPos = 0;
	}

	/**
	 * Moves unread bytes to the front, then reads until the buffer is full or the input ends; once
	 * endOfInput is set, no further reads happen.
	 */
	private void fillBuffer() throws IOException {
		if (bufferEnd > 0 && bufferPos > 0) {
			System.arraycopy(buffer, bufferPos, buffer, 0, bufferEnd);
			bufferPos = 0;
		}
		if (endOfInput)
			return;
		do {
			if (bufferEnd == buffer.length)
				break;
			int count = input.read(buffer, bufferEnd, buffer.length - bufferEnd);
			if (count < 0) {
				endOfInput = true;
				break;
			}
			bufferEnd += count;
		} while (true);
	}

	/**
	 * An ArrayIndexOutOfBoundsException from the scan leaves size at -1. A scan that runs past the
	 * data is therefore handled like an unfinished packet: the buffer is grown and refilled and
	 * the scan repeated. It returns null once input is exhausted.
	 */
	private AudioFrame readPacket() throws IOException {
		fillBuffer();
		if (endOfInput && bufferEnd == 0)
			return null;
		int size = -1;
		try {
			size = findStartCode();
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		while (size < 0) {
			if (endOfInput)
				return null;
			growBuffer();
			fillBuffer();
			try {
				size = findStartCode();
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
		}
		// When isRangeSet is true, pts and dts both take the running clock, which advances by
		// getStartTime per packet; otherwise the values parsed from the picture header are used.
		AudioFrame frame = new AudioFrame(new byte[size], size, !isRangeSet() ? pts : clock,
				!isRangeSet() ? dts : clock, getClockRate(), keyFrame);
		clock += getStartTime();
		System.arraycopy(buffer, bufferPos, frame.data, 0, size);
		bufferPos += size;
		bufferEnd -= bufferPos;
		return frame;
	}

	@Override
	public AudioFrame createTrack() throws IOException {
		AudioFrame frame = null;
		if (pending == null || pending.isEmpty()) {
			frame = readPacket();
		} else {
			try {
				frame = (AudioFrame) pending.firstElement();
				pending.removeElementAt(0);
			} catch (Exception ex) {
				pending.removeAllElements();
				pending = null;
				frame = readPacket();
			}
		}
		return frame;
	}

	@Override
	public int getTrackCount() {
		if (isMpeg4)
			return 0x28000;
		else
			return frameSize;
	}

	@Override
	public BaseDescriptor getTrackInfo() {
		return decoder;
	}

	private int findStartCode() throws IOException {
		return !isMpeg4 ? findMpeg1Start() : findMpeg4Start();
	}

	/**
	 * Looks for a 00 00 01 prefix followed by one of two marker bytes; after a -77 marker it moves
	 * forward to the next -74 marker before reading the header. Returns the packet length up to
	 * the next start code, or -1 when more data is needed. At end of input, the rest of the buffer
	 * forms the last packet.
	 */
	private int findMpeg4Start() throws IOException {
		while (true) {
			if (buffer[bufferPos] == 0 && buffer[bufferPos + 1] == 0 && buffer[bufferPos + 2] == 1
					&& (buffer[bufferPos + 3] == -74 || buffer[bufferPos + 3] == -77)) {
				int start = bufferPos;
				int pos = start;
				if (buffer[pos + 3] == -77) {
					pos += 4;
					do {
						if (buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1
								&& buffer[pos + 3] == -74)
							break;
						if (++pos >= bufferEnd - 4)
							return -1;
					} while (true);
				}
				BitReader bits = new BitReader(buffer, pos);
				bits.readBits(32);
				pictureType = bits.readBits(2);
				keyFrame = pictureType == 0;
				System.out.println((new StringBuilder()).append("flag check...").toString());
				// skip the leading one bits up to and including the terminating zero
				boolean moreSeconds = true;
				int seconds = 0;
				while (moreSeconds) {
					moreSeconds = bits.readBit();
					seconds++;
				}
				bits.readBit();
				// The time field is as wide as frameDuration in binary: a frameDuration of 30
				// ("11110") gives a 5-bit field.
				int bitLen = Integer.toBinaryString(frameDuration).length();
				int value = bits.readBits(bitLen);
				if (pictureType != 2) {
					// A value below the previous one counts as a wrap: the base moves up by
					// frameDuration and the old base is kept in savedTime. With frameDuration 30,
					// timeAccum 0, lastIndex 25 and value 5, pts becomes 30 + 5 = 35.
					if (value < lastIndex) {
						savedTime = timeAccum;
						timeAccum += frameDuration;
						wrapped = true;
					} else {
						wrapped = false;
					}
					lastIndex = value;
				}
				if (pictureType != 2) {
					pts = timeAccum + value;
					// Once init has seen a type 2 picture, dts takes the pts saved from the
					// previous non-type-2 picture instead of its own.
					if (hasPending) {
						dts = savedPts;
						savedPts = pts;
					} else {
						dts = pts;
					}
				} else {
					// Type 2 pictures leave lastIndex unchanged; after a wrap, a value above
					// lastIndex uses the base from before the wrap.
					pts = (!wrapped || value <= lastIndex ? timeAccum : savedTime) + value;
					dts = pts;
				}
				pos += bits.getBytePosition();
				do {
					if (buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1
							&& (buffer[pos + 3] == -74 || buffer[pos + 3] == -77))
						return pos - start;
					if (++pos >= bufferEnd - 4) {
						if (endOfInput)
							return bufferEnd - start;
						bufferEnd -= bufferPos;
						return -1;
					}
				} while (true);
			}
			if (++bufferPos >= bufferEnd - 4) {
				bufferEnd -= bufferPos;
				return -1;
			}
		}
	}

	/**
	 * Matches 00 00 and a third byte that equals -125 with its two low bits set, so four byte
	 * values qualify. The 8-bit counter after a 22-bit skip is unwrapped modulo 256: lastTicks 250
	 * then value 3 adds 3 − 250 + 256 = 9 to ticks. Before end of input, the scan for the next
	 * match may run past the data, which readPacket treats as needing more.
	 */
	private int findMpeg1Start() throws IOException {
		while (true) {
			if (buffer[bufferPos] == 0 && buffer[bufferPos + 1] == 0 && (buffer[bufferPos + 2] | 3) == -125) {
				int start = bufferPos;
				int pos = start;
				BitReader bits = new BitReader(buffer, pos);
				bits.skipBits(22);
				int value = bits.readBits(8);
				if (value < lastTicks) {
					ticks += value - lastTicks + 256;
				} else {
					ticks += value - lastTicks;
				}
				lastTicks = value;
				bits.skipBits(8);
				boolean flag = bits.readBit();
				keyFrame = !flag;
				pts = (ticks - startTicks) * 3003L;
				dts = pts;
				bits.readBits(4);
				pos += bits.getBytePosition();
				do {
					if (buffer[pos] == 0 && buffer[pos + 1] == 0 && (buffer[pos + 2] | 3) == -125)
						return pos - start;
					pos++;
				} while (pos < bufferEnd - 4 || !endOfInput);
				return bufferEnd - start;
			}
			if (++bufferPos >= bufferEnd - 4) {
				bufferEnd -= bufferPos;
				return -1;
			}
		}
	}

	@Override
	public int getWidth() {
		return 32;
	}

	/**
	 * With no range set, the non-isMpeg4 mode uses 90000, and the isMpeg4 mode uses the resolution
	 * read from the stream header.
	 */
	public int getClockRate() {
		if (isRangeSet())
			return (int) getEndTime();
		else
			return !isMpeg4 ? 90000 : frameDuration;
	}

	@Override
	public int getHeight() {
		return 4;
	}

	/**
	 * In the isMpeg4 mode, prefetches at most five frames. It stops after the first type 2 picture
	 * and sets hasPending, so later dts values lag pts.
	 */
	@Override
	public void init(int trackIndex, InputStream in) throws IOException {
		super.init(trackIndex, in);
		input = getInputStream();
		parseStreamHeader();
		if (isMpeg4) {
			pending = new Vector(5);
			for (int count = 0; count < 5; count++) {
				AudioFrame frame = readPacket();
				if (frame == null)
					break;
				pending.addElement(frame);
				if (pictureType == 2) {
					hasPending = true;
					break;
				}
			}

		}
	}

	private final void parseSequenceHeader(BitReader bits) throws IOException {
		byte reserved = 5;
		int startCode = bits.readBits(22);
		if (startCode != 32)
			throw new IOException();
		// Seeding all three counters with one value makes a first picture with the same counter
		// get pts (ticks − startTicks) × 3003 = 0.
		lastTicks = bits.readBits(8);
		startTicks = lastTicks;
		ticks = lastTicks;
		bits.skipBits(5);
		profile = bits.readBits(3);
		switch (profile) {
		case 0:
			throw new IOException();
		default:
			throw new IOException();
		}
	}

	/**
	 * Peeks the first 32-bit code and rewinds, then picks the descriptor by the code's range. A
	 * short video header, or a code outside the listed ranges, switches to the non-isMpeg4 mode.
	 * Afterwards bufferPos moves past the bytes the header parser consumed.
	 */
	private final void parseStreamHeader() throws IOException {
		fillBuffer();
		BitReader bits = new BitReader(buffer, bufferPos);
		int start = bufferPos;
		int startCode = bits.readInt();
		bits.skipBits(-32);
		isMpeg4 = true;
		if (startCode == 432) {
			decoder = new InitialObjectDescriptor();
			decoder.parseFrom(bits);
			if (decoder.getObject().getVideoObjectLayer().isShortVideoHeader()) {
				isMpeg4 = false;
				parseSequenceHeader(bits);
				return;
			}
		} else if (startCode >= 256 && startCode <= 287) {
			if (startCode != 257) {
				bits.nextStartCode(257);
				bits.skipBits(-32);
			}
			decoder = new InitialObjectDescriptor(1, new VisualObjectSequence(new BitSourceBase(bits)));
		} else {
			if (startCode < 288 || startCode > 303) {
				isMpeg4 = false;
				decoder = new InitialObjectDescriptor(1, new VisualObjectSequence(new BitSourceBase()));
				parseSequenceHeader(bits);
				return;
			}
			decoder = new InitialObjectDescriptor(1,
					new VisualObjectSequence(new BitSourceBase(new BitSourceExtended(bits))));
		}
		if (isMpeg4) {
			frameDuration = decoder.getObject().getVideoObjectLayer().getResolution();
			// lastIndex starts at -1, so a first time field of 0 or more is not taken as a wrap.
			lastIndex = -1L;
		}
		bufferPos += bits.getBytePosition();
		bufferEnd -= bufferPos - start;
		if (isMpeg4)
			decoder.getObject().getVideoObjectLayer();
	}

	private static final int frameSizes[];

	static {
		int[] sizes = new int[8];
		sizes[1] = 64;
		sizes[2] = 64;
		sizes[3] = 256;
		sizes[4] = 512;
		sizes[5] = 1024;
		frameSizes = sizes;
	}
}
