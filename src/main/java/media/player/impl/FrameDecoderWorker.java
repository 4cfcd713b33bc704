/*
 * Packet worker that decodes compressed video frames with a FrameDecoder and tracks how late each
 * frame is against the timeline. The constructor configures the decoder from the track's decoder
 * configuration. The first processed packet also serializes that configuration to set framed,
 * which chooses how leading header bytes are stripped and how the frame type is read. process
 * records lateness, frame type and stall state, and shouldDeliver reads those fields to decide
 * whether that frame is passed on, so it must follow process for the same packet.
 */
package media.player.impl;

import java.io.IOException;

/**
 * Packet worker that feeds compressed frames to a dynamically loaded frame
 * decoder and decides which decoded frames are delivered.
 */
public class FrameDecoderWorker extends PacketWorker implements SlotSource {
    private Controllable listener3 = null;
    private Timeline timeline = null;

    private RingBufferStream source3 = null;
    private InitialObjectDescriptor trackInfo = null;
    /**
     * True until the first packet has run the one-time header setup in process.
     */
    private boolean needsInit = false;
    /**
     * False when the decoder accepted the serialized configuration as a header. It selects both
     * the header stripping and the frame-type bit layout.
     */
    private boolean framed = false;
    public int trackId = 0;
    private FrameDecoder decoder = null;
    private int readyCount = 0;
    private int packetCount = 0;

    private static long syncThreshold = 0;

    private boolean started = false;
    /**
     * Timeline delay of the latest packet; after the first 100 packets, a value of -250 or below
     * stops decoding.
     */
    private long lateness = 0;
    private boolean firstReady = false;
    private boolean skipFrame = false;
    /**
     * Set when a packet is too late to decode; only a frame of type 0 clears it.
     */
    private boolean stalled = false;

    private static Class decoderClass = null;
    private static boolean decoderReady = false;

    public FrameDecoderWorker(RingBufferStream buffer, Timeline time, Controllable listener, InitialObjectDescriptor info) throws IOException {
        super(buffer, time, listener);

        // loadStatics runs at most once per class, guarded by the static once flag.
        if (!once) {
            once = true;
            loadStatics();
        }

        needsInit = true;
        framed = true;
        started = false;
        firstReady = false;
        listener3 = listener;
        source3 = buffer;
        timeline = time;
        trackId = buffer.getTrackId();
        trackInfo = info;

        super.setSleepInterval(32);

        // Any failure while creating, opening or configuring the decoder, including a missing
        // decoder class, is rethrown as IOException before the worker thread is started.
        try {
            decoder = (FrameDecoder)decoderClass.newInstance();
            decoder.open();
            decoder.setConfig(info.getDecoderConfig().getVideoObjectLayer().getPayload().getValue());
        } catch (Throwable t) {
            throw new IOException("frame decoder could not be initialised", t);
        }

        super.start((String)null);
    }

    @Override
    public void process(AudioFrame frame) {
        ++this.packetCount;
        byte[] data = frame.data;
        int offset = 0;
        int length = frame.length;

        try {
            this.lateness = this.timeline.getDelay(frame.timestamp, this.trackId);

            try {
                if(this.needsInit) {
                    BitSourceBase specificInfo = this.trackInfo.getDecoderConfig().getVideoObjectLayer();
                    byte[] config = new byte[specificInfo.getSize()];
                    BitReader writer = new BitReader(config);
                    specificInfo.write(writer);
                    writer.flush();
                    // readHeader returning true means the configuration is a valid header, so
                    // packets are treated as unframed.
                    this.framed = !this.decoder.readHeader(config, 0, config.length);
                    // A packet starting with 00 00 01 B0 (-80 as a signed byte) carries header
                    // bytes. In framed mode exactly config.length of them are skipped; otherwise
                    // the scan stops at the next 00 00 01 B6 or four bytes before the end.
                    if(data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == -80) {
                        if(this.framed) {
                            offset = config.length;
                        } else {
                            // scan for the next 00 00 01 B6 start code
                            for(offset = 4; offset + 4 < length && (data[offset] != 0 || data[offset + 1] != 0 || data[offset + 2] != 1 || data[offset + 3] != -74); offset++) {
                            }
                        }

                        length -= offset;
                    }

                    this.decoder.begin();
                    this.needsInit = false;
                }

                // Later unframed packets that again start with 00 00 01 B0 are rescanned from
                // index 4 in the same way.
                if(!this.framed && data[offset + 3] == -80 && data[offset + 2] == 1 && data[offset + 1] == 0 && data[offset] == 0) {
                    for(offset = 4; offset + 4 < length && (data[offset] != 0 || data[offset + 1] != 0 || data[offset + 2] != 1 || data[offset + 3] != -74); offset++) {
                    }

                    length -= offset;
                }

                int decoded = 0;
                this.skipFrame = false;
                int frameType;
                if(!this.framed) {
                    // Unframed: the top two bits of the byte after the start code. Framed: bit 1
                    // of that byte gives value 1 and bit 5 of the next byte gives value 2, and a
                    // combined 3 is reduced to 2.
                    frameType = data[offset + 4] >> 6 & 3;
                } else {
                    frameType = data[offset + 4] >> 1 & 1;
                    frameType |= data[offset + 5] >> 4 & 2;
                    if(frameType > 1) {
                        frameType &= 2;
                    }
                }

                if(frameType == 0) {
                    this.stalled = false;
                }

                // && binds tighter than ||, so the first 100 packets always take the decode path,
                // and later ones only while not stalled and with lateness above -250. On that
                // path, type 2 frames are marked skipped and are not decoded. Example: packet 150
                // with lateness -300 sets stalled, and packets stay undecoded until a type 0 frame
                // clears it while lateness is above -250.
                if(!this.stalled && this.lateness > -250L || this.packetCount < 100) {
                    if(frameType == 2) {
                        this.skipFrame = true;
                    } else {
                        decoded = this.decoder.decode(data, offset, length);
                    }
                } else {
                    this.stalled = true;
                }
            } catch (Exception ignored) {
            }

            // The first packet processed, decoded or not, arms firstReady so that shouldDeliver
            // passes it once.
            if(!this.started) {
                this.started = true;
                this.firstReady = true;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean shouldDeliver() {
        boolean flag = false;
        // After the first frame, delivery requires the last frame to be neither skipped nor
        // stalled and lateness to exceed syncThreshold; each delivery increments readyCount.
        if(this.firstReady) {
            this.firstReady = false;
            flag = true;
        } else if(!this.skipFrame && !this.stalled && this.started && this.lateness > syncThreshold) {
            flag = true;
        }

        if(flag) {
            ++this.readyCount;
        }

        return flag;
    }

    public SegmentInfo getDecoderInfo() {
        return this.decoder.getInfo();
    }

    public boolean setParams(int[] params) {
        return this.decoder.setParams(params);
    }

    public boolean isLive() {
        return false;
    }

    public boolean supportsSeek() {
        return true;
    }

    public static void loadStatics() {
    }

    @Override
    public void stop() {
        super.stop();
    }

    static boolean once = false;
}
