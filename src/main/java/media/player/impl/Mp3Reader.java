/*
 * Reads MPEG audio layer III frames from a stream into AudioFrame objects. fillFrame refills and
 * compacts a 16 KB buffer, findFrameSync locates a header, and parseHeader stores that header's
 * fields in shared state. A frame runs to the next header found, or to the end of the buffered
 * data. init must run first: it reads until a header with the id bit set appears, then takes the
 * Xing count and the table bitrate from that frame. That frame stays pending, so createTrack
 * returns it first.
 */
package media.player.impl;

import java.io.IOException;
import java.io.InputStream;

/**
  * MP3 Reader.
  *
  * Parses an MPEG audio bitstream into AudioFrame objects. If no supported
  * MPEG audio header is found, init throws an IOException.
  *
  * This parser provides no track info.
 */
public class Mp3Reader extends MediaFileParser {
    /**
     * Both tables are indexed by versionIndex, then by the header's index field; sample rates are
     * in Hz and bit rates in kbit/s.
     */
    private static final int [][] SAMPLE_RATES = {{22050,24000,16000,0},{44100,48000,32000,0}};
    private static final int [][] BIT_RATES = {
        {0,8,16,24,32,40,48,56,64,80,96,112,128,144,160,0},
        {0,32,40,48,56,64,80,96,112,128,160,192,224,256,320,0}
    };
    private static final int [] SAMPLES_PER_FRAME = {576,1152};

    private int sampleRate = 0;
    private long streamPosition = 0;
    private long frameSamples = 0;

    private int mpegId = 0;
    private int versionIndex = 0;
    private boolean protectionBit = false;
    private int bitrateIndex = 0;
    private int bitrate = 0;
    private int sampleRateIndex = 0;
    private int paddingBits = 0;

    /**
     * buffer holds bufferFill valid bytes; bufferPos is where unconsumed data starts and, after a
     * successful sync search, the start of that header.
     */
    public byte [] buffer;
    public int   bufferFill = 0;
    public int   bufferPos = 0;
    public byte [] frameBytes = null;

    private InputStream in = null;
    private int channelMode = 0;
    private long vbrBitrate = 0;

    final int kBuffLen = 16384;

    public Mp3Reader() {
        sampleRate = -1;
        buffer = new byte[kBuffLen];
        bufferFill = 0;
        bufferPos = 0;
        frameBytes = null;
        channelMode = 0;

    }
    
    /**
      * Durations measured in MS.
     */
    private final long parseXingDuration() {
        long result = 0;
        // Looks for the Xing tag after the 4 header bytes plus getHeaderSize bytes, e.g. 4 + 32 =
        // 36 for MPEG-1 stereo. If the frames flag is set, the big-endian 32-bit count that
        // follows is multiplied by samples per frame and divided by the sample rate to give
        // milliseconds. For example, 1000 frames of 1152 samples at 44100 Hz give 26122 ms. No
        // tag, no flag or a zero count yields 0.
        int hs = getHeaderSize();
        
        final int x = 4 + hs;
        byte b[] = this.frameBytes;        
        
        if(x + 4 < frameBytes.length) {
            if(b[x] == 'X' && b[x + 1] == 'i' && b[x + 2] == 'n' && b[x + 3] == 'g') {
                int offset = x + 4;
                if((b[offset + 3] & 0x01) != 0) {
                    offset += 4; // frame count
                    int tmp = 0;                    
                    tmp = b[offset] & 0xFF; tmp <<= 8;
                    tmp += b[offset+1] & 0xFF; tmp <<= 8;
                    tmp += b[offset+2] & 0xFF; tmp <<= 8;
                    tmp += b[offset+3] & 0xFF;
                    
                    if(tmp > 0) {
                        result = tmp * SAMPLES_PER_FRAME[versionIndex];
                        result = (result * 1000L / (long)sampleRate);
                    }                        
                }
            }
        }
        
        return result;
    }

    /**
      * Returns the duration parsed from the Xing header if there is one, otherwise an
      * estimate from the given value and the bitrate.
     */
    @Override
    public long seek(long sampleStartTime) {
        // A Xing duration is returned as is. Otherwise bytes times 8, divided by the kbit/s
        // bitrate, give milliseconds: 1,000,000 bytes at 128 give 62500. A zero byte count or
        // bitrate yields 0.
        long result = 0;
        
        if(this.vbrBitrate != 0) result = this.vbrBitrate;
        else {
            if(sampleStartTime > 0 && this.bitrate > 0) {
                result = 8 * sampleStartTime / this.bitrate;
            }
        }        
        return result;
    }


    /**
     * Scans from bufferPos for a layer III header whose other fields avoid the excluded values. On
     * a match it moves bufferPos there and returns that offset; otherwise it returns -1 and leaves
     * bufferPos unchanged. The last 4 buffered positions are not tested, which keeps i+3 inside
     * the filled data.
     */
    private long findFrameSync() {
        if(bufferFill < 4) return -1;

        int i = bufferPos; final int limit = bufferFill - 4;
        
        for(; i < limit; ++i) {
            long result = -1;

            if((buffer[i+0] & 0xFF) == 0xFF           && // test high byte of MPEG sync
               (buffer[i+1] & 0xE6) == 0xE2           && // sync bits and layer III
               (buffer[i+2] & 0xF0) != 0xF0           && // bitrate index must not be 15
               (buffer[i+2] & 0x0C) != 0x0C           && // sample rate index must not be reserved
               (buffer[i+3] & 0x03) != 0x02              // emphasis must not be reserved
            ) { // candidate. only a full 12-bit sync word is accepted
                // Requires all 12 sync bits; candidates that pass the first mask but lack the
                // fourth bit are skipped and the scan goes on.
                if((buffer[i+1] & 0xF0) == 0xF0) {
                    bufferPos = i; result = i;
                    return result;
                } else {
                    continue;
                }
            }
        }
        return -1;
    }

    @Override
    public AudioFrame createTrack() throws IOException {
        // Any read or parse failure is swallowed and handled like the end of data.
        try { fillFrame(); } catch(Exception e) { }
        if(frameBytes == null) return null;        
        
        // The frame's position is the number of samples in earlier frames. Clearing frameBytes
        // lets the next call parse a new frame.
        AudioFrame result = new AudioFrame(frameBytes,frameBytes.length,streamPosition,getSampleRate(),true);
        frameBytes = null;
        streamPosition += frameSamples;
        return result;
    }

    private int computeFrameSize() {
        int result = 0;
        int vi = versionIndex;
        int bi = bitrateIndex;
        int sri = sampleRateIndex;
        
        if(vi == 1) {
            // Frame length in bytes: MPEG-1 at 128 kbit/s and 44100 Hz gives 144000*128/44100 =
            // 417 after truncation.
            result = (int)(144000.0 * (double)BIT_RATES[vi][bi] / (double)SAMPLE_RATES[vi][sri]);
        } else {
            result = (int)(72000.0 * (double)BIT_RATES[vi][bi] / (double)SAMPLE_RATES[vi][sri]);
        }
        return result;
    }

    @Override
    public int getTrackCount() { return 1 << 15; }
    @Override
    public BaseDescriptor getTrackInfo() { return null; }
    @Override
    public int getWidth() { return (versionIndex != 0) ? 107 : 105; }
    public int getSampleRate() { return sampleRate; }    
    public int getHeaderSize() { return (versionIndex == 0) ? (channelMode != 3 ? 17: 9) : ((channelMode != 3) ? 32 : 17); }

    @Override
    public int getHeight() { return 5; }

    @Override
    public void init(int trackIndex, InputStream in) throws IOException {
        super.init(trackIndex, in);
        this.in = getInputStream();
        
        // Up to 60 attempts; a buffer whose first header lacks the id bit is discarded whole
        // before the next read.
        for(int i = 0; i < 60; ++i) {
            fillFrame();
            if(mpegId == 1) break;    
            
            bufferPos = bufferFill = 0;
            Thread.yield();
        }

        if(mpegId != 1) throw new IOException("Sorry, only MPEG-1 and MPEG-2 rates are supported");

        this.vbrBitrate = parseXingDuration();
        this.bitrate = BIT_RATES[versionIndex][bitrateIndex];
    }

    private void parseHeader(byte []data,int start) {
        BitReader binHeader = new BitReader(data, start);


        binHeader.readBits(11);  // sync
        mpegId = binHeader.readBits(1);             // id
        versionIndex = binHeader.readBits(1);       // mpeg version
        binHeader.readBits(2);  // layer
        protectionBit = binHeader.readFlag(); // protection
        bitrateIndex = binHeader.readBits(4);
        sampleRateIndex = binHeader.readBits(2);
        sampleRate = SAMPLE_RATES[versionIndex][sampleRateIndex];
        frameSamples = SAMPLES_PER_FRAME[versionIndex];

        binHeader.readFlag();  // padding
        binHeader.readFlag();  // private bit
        channelMode = binHeader.readBits(2);  // mode
        binHeader.readField();  // modeExt
        if(! protectionBit) binHeader.skip(2);
        
        paddingBits = binHeader.readBits(9);
    }

    private void fillFrame() throws IOException {
       // A frame not yet taken by createTrack is kept, so repeated calls do not skip data.
       if(frameBytes != null) return;

        if(bufferPos != 0) {
            bufferFill -= bufferPos;
            System.arraycopy(buffer, bufferPos, buffer, 0, bufferFill);
            bufferPos = 0;
        }

        while(bufferFill != kBuffLen) {
            int r = in.read(buffer, bufferFill, kBuffLen-bufferFill);
            if(r < 0) {
                // End of input with nothing buffered means no more frames; with bytes left, the
                // remaining data is still parsed.
                if(bufferFill == 0) {
                   frameBytes = null;
                   return;
                } else break;
            }
            bufferFill += r;
        }

        long framePos = findFrameSync();
        if(framePos < 0) return;        

        final int start = bufferPos;
        parseHeader(buffer, start);
        // Jumps by the computed size, at least 1 so that a zero size cannot leave bufferPos on the
        // same header. The search that follows then puts the frame end at the next header, or at
        // the end of the buffered data when none follows.
        bufferPos += Math.max(computeFrameSize(), 1);

        if(findFrameSync() < 0) bufferPos = bufferFill;

        int frameLen = bufferPos - start;
        frameBytes = new byte[frameLen];

        System.arraycopy(buffer, start, frameBytes, 0, frameLen);
    }

}
