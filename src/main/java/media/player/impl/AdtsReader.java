package media.player.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads an AAC stream in ADIF or ADTS form from one 4096-byte window and returns one AudioFrame
 * per raw data block. bufferOffset and bitOffset together mark where the next block starts.
 */
public final class AdtsReader {
	/**
	 * Decoder configuration.
	 */
	private FrameDecoder config = null;

	/**
	 * Wraps the same buffer array for header parsing in the constructor; readFrameInfo reads from
	 * it at whatever position the ADIF parse has reached.
	 */
	private BitReader bitReader = null;

	/**
	 * Input data stream.
	 */
	private InputStream input = null;

	/**
	 * Read buffer for bytes we have read from the stream.
	 */
	private byte[] buffer = null;

	/**
	 * Position we are at within the bit array, held within the buffer.
	 */
	private int bufferOffset = 0;

	/**
	 * Number of bytes available for reading.
	 */
	private int bufferedBytes = 0;

	/**
	 * ADIF header present?
	 */
	private boolean adifFound = false;

	/**
	 * ADTS header present?
	 */
	private boolean adtsFound = false;

	/**
	 * No more data to be read from the stream.
	 */
	private boolean endOfInput = false;

	/**
	 * Current sample rate.
	 */
	private int sampleRate = 0;

	/**
	 * Timeline in units of 1/samplerate.
	 */
	private long timestamp = 0;

	/**
	 * Samples per frame.
	 */
	private long frameSamples = 0;

	/**
	 * Channel configuration.
	 */
	private int channelConfiguration = 0;

	/**
	 * Queue of pending frames or errors.
	 */
	private Vector pendingResults = null;

	/**
	 * Bit offset within the stream.
	 */
	private int bitOffset = 0;

	/**
	 * Sample frequencies table; reserved indexes map to 0.
	 */
	private static final int[] sampleRateTable = new int[] { 96000, 88200,
			64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025,
			8000, 7350, 0, 0, 0 };

	/**
	 * Do we need to skip the joined error check for ADTS?
	 */
	private boolean needsCrcCheck = false;

	/**
	 * Frame information that applies to all frames.
	 */
	private AdtsFrameInfo frameInfo = null;

	/**
	 * Original/copy flag.
	 */
	private boolean copyrightIdBit = false;

	/**
	 * Home flag.
	 */
	private boolean copyrightStart = false;

	/**
	 * ADIF bit rate.
	 */
	private int bitRate = 0;

	/**
	 * ADTS frame length.
	 */
	private int frameLength = 0;

	/**
	 * Profile.
	 */
	private int profile = 0;

	/**
	 * Sampling frequency index.
	 */
	private int samplingFrequencyIndex = 0;

	/**
	 * Raw block count.
	 */
	public int rawBlockCount = 0;

	/**
	 * Protection absent.
	 */
	private boolean protectionAbsent = false;

	/**
	 * Constructs the reader and parses the stream header.
	 * 
	 * @param input
	 *            the AAC stream
	 * @exception IOException
	 *                if reading fails
	 */
	public AdtsReader(final int id, final InputStream input)
			throws IOException {

		endOfInput = false;
		adtsFound = false;
		adifFound = false;
		// fillBuffer keeps this window as full as the input allows. Unread bytes are slid to index
		// 0 before each refill.
		buffer = new byte[4096];
		pendingResults = new Vector();

		needsCrcCheck = false; // assume no crc check

		this.input = input;
		bitReader = new BitReader(buffer);
		// Get data
		fillBuffer();
		// Reset bitOffset within the stream
		bitOffset = 0;
		// Try to construct ADIF
		if (hasAdifSignature()) {

			// Taken only when the first four buffered bytes are 'A','D','I','F'. With fewer bytes
			// read, the rest of the new array is zero, so the test fails and the ADTS path runs.
			parseAdifHeader();

		} else { // bitstream is just ADTS

			// If the input lacks both signatures, this marks end of input, so readFrame returns
			// null at once.
			initAdtsStream();
		}
	}

	/**
	 * Skips a CRC. Jump over 16 bits of data.
	 */
	private void skipCrc(BitReader reader) {
		// The 16-bit CRC is present only when protection_absent is 0.
		if (!protectionAbsent) {

			// all we do with the crc is to read past it.
			reader.readBits(16);

		}
	}

	/**
	 * Parses the fixed part of an ADTS header.
	 * 
	 * @return boolean true, if we have an ADTS sync word.
	 */
	private boolean parseHeader(BitReader reader) {
		// Look for 12-bit ADTS sync word
		int syncWord = reader.readBits(12);
		// On a mismatch the 12 bits stay consumed; nothing here rewinds the reader.
		if (syncWord != 0xfff) {
			return false;
		}

		// Read id. 0-MPEG4 or 1-MPEG2.
		int id = reader.readBits(1);
		// Skip layer, because it is always zero
		reader.readBits(2);
		// Store the protection absent bit
		protectionAbsent = reader.readBit();
		// Read profile: the stored value is profile - 1, 2 bits
		profile = reader.readBits(2);
		// Read sampling frequency index
		samplingFrequencyIndex = reader.readBits(4);
		// Store sample rate
		sampleRate = sampleRateTable[samplingFrequencyIndex];
		// Each AAC frame carries 1024 samples, and timestamp advances by this per frame. At 44100
		// Hz one frame is about 23.2 ms.
		frameSamples = 1024;
		// Skip unused bit
		reader.readBit();
		// Read channel configuration: 3 bits
		channelConfiguration = reader.readBits(3);
		// Read original/copy and home bits
		copyrightIdBit = reader.readBit();
		copyrightStart = reader.readBit();
		boolean isMpeg4 = (id == 0);
		return true;
	} // parseHeader

	/**
	 * Parses a frame header.
	 * 
	 * @param reader
	 * @return true, if a header was found
	 */
	private boolean parseFrame(BitReader reader) {
		// The fixed part (28 bits) plus the tail (28 bits) is 56 bits, or 7 bytes. A protected
		// header adds 16 bits of CRC, making 9 bytes.
		if (parseHeader(reader)) {
			// Parse the rest of the header
			parseFrameTail(reader);
			// Distinguish between the number of blocks and CRCs
			if (rawBlockCount == 1) {
				// Skip CRC
				skipCrc(reader);
				// With a single block the header CRC was already skipped above, so readFrame must
				// not skip another one after the block.
				needsCrcCheck = false;
			} else {
				// Skip raw block sizes
				skipRawBlockSizes(reader);
				// We have to do CRC of individual blocks
				needsCrcCheck = true;
			}
			return true;
		} else {
			return false;
		}
	} // parseFrame

	/**
	 * Skips raw block sizes and joined error checks.
	 * 
	 * @param reader
	 *            BitReader
	 */
	private void skipRawBlockSizes(BitReader reader) {
		// With protection, the header holds rawBlockCount-1 16-bit block positions and then a
		// 16-bit CRC. For 4 blocks that is 3*16 + 16 = 64 bits.
		if (!protectionAbsent) {
			// Skip raw block sizes
			for (int i = 1; i < rawBlockCount; ++i) {
				// Read raw block size
				reader.readBits(16);
			}
			// Handle joined error check
			skipErrorCheck(reader);
		}
	}

	/**
	 * Skips the error check.
	 * 
	 * @param reader
	 *            BitReader
	 */
	private void skipErrorCheck(BitReader reader) {
		// readFrame also calls this after each block when needsCrcCheck is set. Nothing is read
		// for unprotected streams.
		if (!protectionAbsent) {
			// Read the accumulated error check
			reader.readBits(16);
		}
	}

	/**
	 * Parses the rest of the header once we've read it up to the frame length.
	 * In addition we read the dynamic variables of the frame.
	 * 
	 * @param reader
	 *            BitReader
	 */
	private void parseFrameTail(BitReader reader) {
		// Read copyright ID bit
		reader.readBit();
		// Read copyright start bit
		reader.readBit();
		// Skip 13 bits
		reader.readBits(13);
		// Read ADTS frame length: 11 bits
		frameLength = reader.readBits(11);
		// Read number of raw blocks in the frame
		rawBlockCount = reader.readBits(2) + 1;
	} // parseFrameTail

	/**
	 * Loads buffer with data. Compress down the previous bits, pull in some more
	 * bits again.
	 */
	private void fillBuffer() throws IOException {
		// Move unread bytes to the front of the buffer
		if (bufferedBytes > 0 && bufferOffset > 0) {
			// System.arraycopy handles the overlapping ranges, so the unread bytes arrive at index
			// 0 intact and the read loop can append after them.
			System.arraycopy(buffer, bufferOffset, buffer, 0, bufferedBytes);
			bufferOffset = 0;
		}
		// Return, if we have reached end of input
		if (endOfInput) {
			return;
		}
		// Read in data. Make sure you get all the data.
		while (bufferedBytes != buffer.length) {
			// InputStream.read may return fewer bytes than asked for, so reading repeats until the
			// window is full or -1 signals the end.
			int n = input
					.read(buffer, bufferedBytes, buffer.length - bufferedBytes);
			if (n < 0) {
				// Once set, endOfInput stays set; later calls only compact the window.
				endOfInput = true;
				break;
			}

			bufferedBytes += n;
		} // while

	} // fillBuffer

	/**
	 * Reads AAC frames.
	 * 
	 * @return AudioFrame - the raw data
	 */
	public AudioFrame readFrame() throws IOException {
		// Did we have some pending frames?
		if (pendingResults.size() > 0) {
			// Get the first pending frame
			Object res = pendingResults.elementAt(0);
			// Remove it from the vector
			pendingResults.removeElementAt(0);
			// Return it, if it was just a frame
			if (res instanceof AudioFrame) {
				// Queued results come from initAdtsStream and are handed out in order before any
				// new decoding. A queued IOException is rethrown instead of returned.
				return (AudioFrame) res;
			} else {
				// Otherwise we had an error
				throw (IOException) res;
			} // else
		} // if

		boolean isAdif = false;

		// Start by reading in data
		fillBuffer();

		// When we reach end of input - halt
		if (endOfInput && bufferedBytes == 0) {

			// null signals end of stream to the caller.
			return null;
		}

		// Get data
		BitReader br = new BitReader(buffer, bufferOffset);
		// Skip to the current bit offset
		br.readBits(bitOffset);

		if (adifFound) {

			// ADIF has no per-frame headers, so every call decodes exactly one block without
			// looking for a sync word.
			rawBlockCount = 1;

		}
		// Do we need to seek the syncword?
		if (rawBlockCount == 0) {
			// Find new frame
			if (syncFrame(br)) {
				if (rawBlockCount == 0) {

					return null;
				}

				// Read data
				fillBuffer();

				// When we reach end of input - halt
				if (endOfInput && bufferedBytes == 0) {

					return null;
				}
				// Get data
				br = new BitReader(buffer, bufferOffset);
				// Skip to the current bit offset
				br.readBits(bitOffset);

			} // if

			else {

				// No sync word at the current position: the stream ends here without scanning
				// forward.
				return null;
			}
		}
		// One less block next time around
		rawBlockCount--;
		// Store the bit counter
		int startBit = br.getBitPosition();
		// Store the byte offset
		int startByte = br.getBytePosition();
		// Decode the bits in the frame

		config.decode(br);

		// Handle CRC for ADTS
		if (adtsFound && needsCrcCheck) {

			// These 16 bits are counted in bitCount below, so each block's trailing CRC is copied
			// into the frame data.
			skipErrorCheck(br);
		}

		// Calculate number of bits that were read
		int bitCount = br.getBitPosition() - startBit;
		// Move back to the start of the frame
		br.setBitPosition(startBit);

		// Allocate data
		byte[] data = br.readBytes(bitCount);

		// Create audio frame
		AudioFrame frame = new AudioFrame(data, data.length, timestamp,
				getSampleRate(), true);

		// Increment timestamp
		timestamp += frameSamples;
		// Calculate number of bytes we've read overall
		int byteCount = br.getBytePosition() - startByte;
		// Update bit offset within the stream
		bitOffset = br.getBitPosition() % 8;
		// Move the offset and reduce buffered byte count
		bufferOffset += byteCount;
		// The next call rebuilds the reader at bufferOffset and skips bitOffset (0-7) bits, so a
		// block that ends mid-byte resumes at the same bit.
		bufferedBytes -= byteCount;

		// Return the frame read
		return frame;
	} // readFrame

	/**
	 * Returns the preferred buffer size.
	 * 
	 * @return int
	 */
	public int getBufferSize() {
		// Initial buffer size
		return 2048;
	}

	/**
	 * Returns the channel configuration information.
	 * 
	 * @return int - channel configuration: 1 - 1 channel (center); 2 - 2
	 *         channels (L, R); etc.
	 */
	public int getChannelConfiguration() {
		return channelConfiguration;
	}

	/**
	 * Returns the profile information of the first frame that applies to all
	 * frames.
	 * 
	 * @return int
	 */
	public int getProfile() {
		return profile;
	}

	/**
	 * Returns ADTS/ADIF frame information.
	 * 
	 * @return the frame information.
	 */
	public AdtsFrameInfo getFrameInfo() {
		// Null until readFrameInfo runs (ADIF) or an ADTS stream with channel configuration 0 has
		// decoded its first frame.
		return frameInfo;
	}

	/**
	 * Returns the current sample rate.
	 * 
	 * @return int
	 */
	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Returns the sample frequency index information that applies to all.
	 * 
	 * @return int
	 */
	public int getSamplingFrequencyIndex() {
		return samplingFrequencyIndex;
	}

	/**
	 * Checks up on the flag for ADIF stream type.
	 * 
	 * @return true, if the stream has ADIF stream type.
	 */
	public boolean isAdif() {
		return adifFound;
	}

	/**
	 * Looks for an ADIF header in the stream.
	 * 
	 * @return boolean true, if ADIF header was found.
	 */
	private boolean hasAdifSignature() {
		// The buffer is 4096 bytes, so indexes 0-3 are always in range. Bytes never filled read as
		// zero.
		if (buffer[0] == 'A' && buffer[1] == 'D' && buffer[2] == 'I'
				&& buffer[3] == 'F')
			return true;
		return false;
	}

	/**
	 * Checks up on the flag for ADTS stream type.
	 * 
	 * @return true, if the stream has ADTS stream type.
	 */
	public boolean isAdts() {
		return adtsFound;
	}

	/**
	 * Checks whether the buffer starts with a ADTS sync word.
	 * 
	 * @return boolean true, if data starts with an ADTS sync word.
	 */
	private boolean hasAdtsSyncWord() {
		// The 12 sync bits are all ones: the whole of byte 0 and the high nibble of byte 1.
		return ((buffer[0] == (byte) 0xff && (buffer[1] & 0xf0) == 0xf0));
	}

	/**
	 * Reads the frame information from the header reader and takes over its
	 * profile and sampling frequency index.
	 */
	public void readFrameInfo() {
		// Overwrites profile and samplingFrequencyIndex with the values from the program config
		// just read.
		frameInfo = new AdtsFrameInfo(bitReader);
		// Set the remaining flags
		profile = frameInfo.getProfile();
		samplingFrequencyIndex = frameInfo.getSamplingFrequencyIndex();

	} // readFrameInfo

	private void parseAdifHeader() throws IOException {
		// Read the ADIF signature
		int lbyte = bitReader.readBits(32);

		// These are the same four bytes that hasAdifSignature tested, read as one big-endian int.
		if (lbyte != 0x41444946) {
			return;
		}

		// Set ADIF bitstream flag
		adifFound = true;
		// Skip the 72-bit copyright ID, if present
		if (bitReader.readBit()) {
			bitReader.readBits(24);
			bitReader.readBits(24);
			bitReader.readBits(24);
		} // if

		// Read original/copy and home bits
		copyrightIdBit = bitReader.readBit();
		copyrightStart = bitReader.readBit();
		// read CBR
		boolean isCbr = bitReader.readBit();
		// Read bitRate: 23 bits
		bitRate = bitReader.readBits(23);

		// read num_program_config_elements: 4 bits (0..15)
		int numberOfProgram = bitReader.readBits(4);

		// Only a count of 0, meaning a single program config element, is accepted. Any larger
		// count throws, so the loop below always runs exactly once.
		if (numberOfProgram > 0) {
			throw new IOException();
		}

		if (!isCbr) {
			// adif_buffer_fullness: 20 bits
			bitReader.readBits(20);
		} // if

		for (int i = 0; i < numberOfProgram + 1; ++i) {
			readFrameInfo();
		} // for

		// Built only after readFrameInfo, so it gets the profile and sampling index from the
		// header.
		config = new FrameDecoder(profile, samplingFrequencyIndex, true);

		// Update the offset
		bufferOffset = bitReader.getBytePosition();

		// The header bytes are consumed
		bufferedBytes -= bufferOffset;
		// Store sample rate
		sampleRate = sampleRateTable[samplingFrequencyIndex];
		// sampleRate comes from the index set by readFrameInfo. Reserved indexes 13-15 give 0.
		frameSamples = 1024;
	} // parseAdifHeader

	/**
	 * Parses the ADTS frame header at the current position and advances past
	 * it.
	 * 
	 * @return boolean true, if ADTS header was found.
	 */

	private boolean syncFrame(BitReader reader) {

		// A single leftover byte cannot hold a header. It is dropped so readFrame sees zero
		// buffered bytes and ends the stream once input is exhausted.
		if (bufferedBytes == 1) {
			bufferedBytes = 0;
			return false;
		}

		int startByte = reader.getBytePosition();

		// Try to parse the frame
		boolean success = parseFrame(reader);
		// Check if success
		if (success) {
			// Calculate the number of bytes we have read
			int byteCount = reader.getBytePosition() - startByte;
			// Update offset
			bufferOffset += byteCount;
			// Reduce the buffer size
			bufferedBytes -= byteCount;

			// Keeps the 0-7 bits already consumed from the byte at bufferOffset, so the first
			// block is read from the correct bit.
			bitOffset = reader.getBitPosition() % 8;
			return true;
		}

		return false;

	} // syncFrame

	/**
	 * Initializes the ADTS stream.
	 */

	private void initAdtsStream() {

		// Check if input has ADTS sync word, if not then exit
		if (!hasAdtsSyncWord()) {
			// Input with neither an ADIF nor an ADTS start is treated as empty.
			endOfInput = true;
			bufferedBytes = 0;
			return;
		} // if

		// Set ADTS bitstream flag
		adtsFound = true;

		// Parses the first header so that profile, sampling index and channel configuration are
		// set before FrameDecoder is built.
		syncFrame(bitReader);

		config = new FrameDecoder(profile, samplingFrequencyIndex, true);

		// Without a channel configuration, read the first frame to obtain the
		// frame information
		if (channelConfiguration == 0) {

			// Decodes the first frame early to obtain its frame information. The frame or
			// exception is queued so the first readFrame call still delivers it.
			Object res = null;
			try {
				res = readFrame();
				if (res != null) {
					// Get the frame information for this stream.
					frameInfo = config.getResiduals();
				}
			} catch (IOException e) {
				res = e;
			} // try

			pendingResults.addElement(res);
		} // if

	} // initAdtsStream

} // class
