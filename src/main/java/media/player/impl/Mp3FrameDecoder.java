/*
 * Copies each incoming packet into a 4096-byte staging buffer and has an Mp3Codec decode it into
 * the pcm array inherited from AbstractPcmDecoder. The first successful decode supplies the sample
 * rate, channel count and layer, which set the format, the per-packet sample count and the packet
 * duration. A codec exception or a dropped packet sets needReset. The next packet then resets the
 * codec and starts a warm-up that buffers data without decoding it.
 */
package media.player.impl;

import java.io.IOException;

/**
 * Decoder that stages compressed packets in a byte buffer and decodes them
 * into signed 16-bit PCM with a dynamically loaded codec.
 */
public final class Mp3FrameDecoder extends AbstractPcmDecoder {
    public Mp3Codec decoder = null;

    private int writePos = 0;
    /**
     * Length of the last packet appended at writePos, or 0 when none awaits decoding.
     */
    private int pending = 0;
    private byte[] buffer = null;
    private int mode = 0;
    private int[] offsets = null;
    private int[] consumed = null;
    private int[] produced = null;
    private boolean firstFrame = false;
    private int pendingBytes = 0;
    private int frameSize = 0;
    private boolean needReset = false;
    /**
     * Non-zero while packets are only being buffered after a reset.
     */
    private int warmup = 0;

    private static Class decoderClass = null;
    private static boolean decoderLoaded = false;

    static {
        loadDecoderClass();
    }

    public Mp3FrameDecoder(RingBufferStream source, BaseDescriptor sink, Timeline timeline, Controllable listener) throws IOException {
        super(source, sink, timeline, listener);

        this.writePos = 0;
        this.pending = 0;
        this.buffer = new byte[4096];
        this.mode = 0;
        this.offsets = new int[1];
        this.consumed = new int[1];
        this.produced = new int[1];
        this.firstFrame = true;
        // Per-packet sample count used until the first decoded frame sets it.
        this.frameSize = 576;
        this.needReset = false;
        // 2304 is the largest frameSize updateFrameSize can set: 576, doubled for layer value 1
        // and doubled again for stereo.
        super.pcm = new short[2304];

        // If the codec class failed to load or initialise, construction fails with IOException
        // before the worker starts.
        try {
            this.decoder = (Mp3Codec)decoderClass.newInstance();
            this.decoder.initialize();
        } catch (Exception e) {
            throw new IOException();
        }

        this.decoder.reset(this.mode, false);
        String id = new StringBuilder(String.valueOf(this.getDecoderName())).append(" ").append(this.hashCode
                ()).toString();
        super.start(id);
    }

    private void updateFrameSize() {
        int[] layerBuf = new int[1];
        int[] verBuf = new int[1];
        int[] crcBuf = new int[1];
        int[] rateBuf = new int[1];
        int[] chanBuf = new int[1];
        int[] modeBuf = new int[1];
        int[] headerBuf = new int[1];
        int[] buffBuf = new int[1];
        int[] bpsBuf = new int[1];
        this.decoder.getFrameInfo(layerBuf, verBuf, crcBuf, rateBuf, chanBuf, modeBuf, headerBuf, buffBuf, bpsBuf);
        boolean stereo = chanBuf[0] == 2;
        this.setFormat(new AudioHeader(rateBuf[0], true, stereo));
        // Mode 2 multiplies the rate value by 4 and mode 1 by 2.
        float rate = this.getFormat().getSamplesPerFrame();
        if(this.mode == 2) {
            rate *= 4.0F;
        } else if(this.mode == 1) {
            rate *= 2.0F;
        }

        this.frameSize = 576;
        if(layerBuf[0] == 1) {
            this.frameSize *= 2;
        }

        if(stereo) {
            this.frameSize *= 2;
        }

        // Duration per packet is 1000 times the samples per channel, divided by rate. Example:
        // stereo, layer value 1, mode 0 and a rate value of 48000 give 2304 / 2 = 1152 samples per
        // channel, and 1000 * 1152 / 48000 = 24.
        this.setSamplesPerMs(1000.0F * (float)this.getSampleCount() / (stereo ? 2 : 1) / rate);
    }

    @Override
    public final int decodePacket(AudioFrame block) {
        boolean ready = this.feedInput(block);
        // Packets buffered during warm-up produce no samples and return 0.
        return ready?this.decodeFrame():0;
    }

    private int decodeFrame() {
        boolean decoded;
        try {
            decoded = this.decoder.decode(this.buffer, this.writePos, this.pending, super.pcm, 0,
                    super.pcm.length, this.offsets, this.produced, 0, this.consumed);
        } catch (Exception e) {
            decoded = false;
            // The exception marks the codec for reset before the next packet, and this call
            // reports no samples.
            this.needReset = true;
        }

        if(!decoded) {
            super.readPos = 0;
            super.available = 0;
            return super.available;
        } else {
            super.readPos = 0;
            super.available = this.produced[0];
            if(this.firstFrame) {
                this.firstFrame = false;
                // Keeps the first frame's sample count; each later reset zeroes that many pcm
                // entries.
                this.pendingBytes = this.produced[0];
                this.updateFrameSize();
            }

            return super.available;
        }
    }

    private boolean feedInput(AudioFrame block) {
        byte[] data = null;

        if(this.needReset) {
            this.needReset = false;
            this.warmup = 1;
            this.writePos = 0;

            for(int i = 0; i < this.pendingBytes; super.pcm[i++] = (short)0) {
            }

            this.decoder.reset(this.mode, false);
        }

        int length = block.data.length;
        data = block.data;
        if(this.warmup > 0) {
            // During warm-up, packets are appended back to back. The check runs before writePos
            // grows, so the packet that arrives with writePos at 1024 or more is still only
            // buffered, and decoding resumes with the next one.
            System.arraycopy(data, 0, this.buffer, this.writePos, length);
            if(this.writePos >= 1024) {
                this.warmup = 0;
            }

            this.writePos += length;
            this.pending = 0;
            return false;
        } else {
            // A packet still pending from the previous call is moved to the front, and the new
            // packet is appended after it. The codec is then called with writePos and pending.
            // Example: a pending 417-byte packet lands at 0..416, and the new one starts at 417.
            if(this.pending != 0) {
                System.arraycopy(this.buffer, this.writePos, this.buffer, 0, this.pending);
                this.writePos = this.pending;
                this.pending = 0;
            }

            System.arraycopy(data, 0, this.buffer, this.writePos, length);
            this.pending = length;
            return true;
        }
    }

    public String getDecoderName() {
        return AbstractPcmDecoder.simpleName(this);
    }

    @Override
    public int getSampleCount() {
        return this.frameSize;
    }

    @Override
    public void onDrain() {
        // Called when the base class drops a packet, so the codec is reset before the next one.
        this.needReset = true;
    }

    public static void loadDecoderClass() {
        // Runs once per class. If preloading throws, decoderClass stays null and every later
        // construction fails.
        if(decoderLoaded) {
            return;
        }

        decoderLoaded = true;
        if(decoderClass == null) {
            try {
                Class codecClass = Mp3CodecImpl.class;
                Mp3CodecImpl.preload();
                decoderClass = codecClass;
            } catch (Exception ignored) {
            }
        }

    }
}
