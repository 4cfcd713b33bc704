/*
 * Splits an Annex B H.264 byte stream into access units. init checks for a leading 00 00 00 01
 * start code, then reads SPS and PPS NAL units until it meets the first NAL unit of another type,
 * which stays in readBuffer. Each createTrack call copies NAL units, start codes included, into
 * frameBuffer until it reads a NAL unit whose first Exp-Golomb field is zero. That unit is left
 * for the following call. Timestamps come from a frame counter and the fixed 29.97 frame rate.
 */
package media.player.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an Annex B AVC elementary stream and groups its NAL units into
 * access units.
 */
public class AvcElementaryStreamReader extends MediaFileParser {
    /**
     * readNalUnit never writes indexes 0 to 3 of readBuffer, so these four bytes, read there by
     * expectStartCode, stay in front of every unit.
     */
    public static final byte[] START_CODE = new byte[]{(byte)0, (byte)0, (byte)0, (byte)1};
    private static final String[] SLICE_TYPES = new String[]{"P", "B", "I", "SP", "SI", "P", "B", "I", "SP", "SI"};
    private double frameRate = 0.0D;
    private long frameCount = 0L;
    private byte[] frameBuffer = null;
    private int frameLength = 0;
    private byte[] readBuffer = null;
    private int startOffset = 0;
    private int nalType = 0;
    private SpsInfo sps = null;
    private PpsInfo pps = null;
    private InputStream input = null;
    private DecoderSpecific sliceHeader = null;

    private byte[] bitBuffer = null;
    private int bytePos = 0;
    private int bitPos = 0;

    /** Reads an unsigned Exp-Golomb code from the bit buffer. */
    private int readExpGolomb() {
        int leadingZeros;
        for(leadingZeros = 0; this.readBit() == 0; ++leadingZeros) {
            ;
        }

        // Counts the zero bits before the terminating one, then adds that many following bits.
        // Example: for bits 00111, two zeros give 3 and the bits 11 add 3, so the result is 6.
        int result = (1 << leadingZeros) - 1;

        for(int i = leadingZeros - 1; i >= 0; --i) {
            result += this.readBit() << i;
        }

        return result;
    }

    /**
     * Returns true when fewer than four bytes can be read or they are not a start code, so init
     * rejects the stream.
     */
    private boolean expectStartCode() throws IOException {
        return this.input.read(this.readBuffer, 0, 4) != 4?true:!isStartCodeAt(this.readBuffer, 0);
    }

    private void setBitBuffer(byte[] nal, int offset) {
        this.bitBuffer = nal;
        this.bitPos = 0;
        // bytePos starts one before offset and bitPos at zero, so the first readBit moves to bit 7
        // of the byte at offset.
        this.bytePos = offset - 1;
    }

    public static boolean isStartCodeAt(byte[] buffer, int offset) {
        return buffer[offset] == START_CODE[0] && buffer[offset + 1] == START_CODE[1] && buffer[offset + 2] == START_CODE[2] && buffer[offset + 3] == START_CODE[3];
    }

    private final void parseParameterSets() throws IOException {
        while(true) {
            this.readNalUnit();
            // Type 7 and 8 units are kept as SPS and PPS, and a later one of the same type
            // replaces the earlier. The first unit of any other type ends the loop with its bytes
            // still in readBuffer for createTrack.
            if(this.nalType == 7) {
                this.sps = new SpsInfo(this.readBuffer, 0, this.startOffset);
            } else {
                if(this.nalType != 8) {
                    this.sliceHeader = new DecoderSpecific(this.sps, this.pps);
                    return;
                }

                this.pps = new PpsInfo(this.readBuffer, 0, this.startOffset);
            }
        }
    }

    private int readBit() {
        if(--this.bitPos < 0) {
            this.bitPos = 7;
            ++this.bytePos;
        }

        // Bits are read most significant first within each byte.
        return this.bitBuffer[this.bytePos] >> this.bitPos & 1;
    }

    private void readNalUnit() throws IOException {
        // Bytes are appended one at a time from index 4 until the last four read form a start
        // code. startOffset is then the length of the finished unit, including its leading start
        // code, and nalType comes from its header byte at index 4.
        int idx = 4;

        do {
            if(this.input.read(this.readBuffer, idx, 1) != 1) {
                // At end of input a partial unit is kept; if nothing was read, startOffset 0 tells
                // createTrack there are no more units.
                this.startOffset = idx > 4 ? idx : 0;
                this.nalType = idx > 4 ? this.readBuffer[4] & 31 : 0;
                return;
            }

            ++idx;
            if(isStartCodeAt(this.readBuffer, idx - 4)) {
                this.startOffset = idx - 4;
                this.nalType = this.readBuffer[4] & 31;
                return;
            }
        } while(idx != 524288);

        throw new IOException("Maximum Access Unit Size 524288 exceeded...");
    }

    @Override
    public AudioFrame createTrack() throws IOException {
        if(this.startOffset == 0) {
            return null;
        } else {
            this.frameLength = 0;
            // Offset 5 skips the start code and the NAL header byte; the first field is discarded
            // and the second is the slice type.
            this.setBitBuffer(this.readBuffer, 5);
            this.readExpGolomb();
            int sliceType = this.readExpGolomb();

            while(this.startOffset > 0) {
                System.arraycopy(this.readBuffer, 0, this.frameBuffer, this.frameLength, this.startOffset);
                this.frameLength += this.startOffset;
                this.readNalUnit();
                this.setBitBuffer(this.readBuffer, 5);
                int firstMbAddress = this.readExpGolomb();
                // A zero first field starts a new picture, so the unit just read stays in
                // readBuffer for the next call instead of being copied.
                if(firstMbAddress == 0) {
                    break;
                }
            }

            byte[] result = new byte[this.frameLength];
            System.arraycopy(this.frameBuffer, 0, result, 0, this.frameLength);
            // Example: frame 30, counted from zero, gets 30 / 29.97 * 1000 = 1001.0, truncated to
            // 1001 ms.
            long startTime = (long)((double)this.frameCount / this.frameRate * 1000.0D);
            long endTime = (long)((double)this.frameCount / this.frameRate * 1000.0D);
            boolean keyFrame = sliceType == 2 || sliceType == 7 || sliceType == 4 || sliceType == 9;
            ++this.frameCount;
            return new AudioFrame(result, this.frameLength, startTime, endTime, keyFrame);
        }
    }

    @Override
    public int getTrackCount() {
        return 524288;
    }

    @Override
    public BaseDescriptor getTrackInfo() {
        return this.sliceHeader;
    }

    @Override
    public int getWidth() {
        return 127;
    }

    @Override
    public int getHeight() {
        return 4;
    }

    @Override
    public void init(int size, InputStream stream) throws IOException {
        super.init(size, stream);
        this.input = this.getInputStream();
        if(this.expectStartCode()) {
            throw new IOException("No AVC start code found");
        } else {
            this.parseParameterSets();
        }
    }

    public AvcElementaryStreamReader() {
        this.frameRate = 29.97D;
        this.frameCount = 0L;
        this.frameBuffer = new byte[524288];
        this.readBuffer = new byte[524288];
        this.bitBuffer = null;
        this.bytePos = -1;
        this.bitPos = 0;
    }
}
