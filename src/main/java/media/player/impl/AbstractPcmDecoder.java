package media.player.impl;

import java.io.IOException;

/**
 * Base for decoders that pull encoded packets from a ring buffer on a worker
 * thread, decode them into signed 16-bit PCM and keep their position in step
 * with the shared timeline.
 *
 * <p>Subclasses implement {@link #decodePacket(AudioFrame)} to convert each
 * compressed block into {@link #pcm} samples and supply the nominal samples
 * per packet via {@link #getSampleCount()}.
 */
public abstract class AbstractPcmDecoder implements AudioSource, Runnable, StreamHandler, RateListener {
    /**Ring buffer of encoded packets.*/
    public RingBufferStream source = null;
    /**Current audio format.*/
    public AudioHeader format = null;
    public BaseDescriptor sink = null;
    /**Shared playback timeline.*/
    public Timeline timeline = null;
    /**Track id of the source buffer.*/
    public int trackId = 0;
    /**Listener registered in the constructor when not {@code null}.*/
    public Controllable listener = null;
    /**Set by {@link #stop()}.*/
    public volatile boolean stopRequested = false;
    /**Latched once no more samples can be produced.*/
    public boolean endOfStream = false;
    /**Signed 16-bit samples produced by {@link #decodePacket(AudioFrame)}.*/
    public short[] pcm = null;
    /**Index of the next sample to copy out of {@link #pcm}.*/
    public int readPos = 0;
    /**Number of samples in {@link #pcm} still awaiting consumption.*/
    public int available = 0;
    /**
     * True while pcm already holds zeros, so repeated silence skips refilling. Cleared once a
     * packet decodes.
     */
    private boolean bufferCleared = false;
    /**
     * Packet duration in timeline units. pendingSkip counts packets of this length.
     */
    private float samplesPerMs = 0;
    /**Rounded value set by {@link #setSamplesPerMs(float)}.*/
    public int frameLength = 0;
    /**Current playhead, advanced by {@link #frameLength} after every emitted packet.*/
    public long position = 0;
    /**Timestamp of the last packet emitted; blocks at or before it are dropped.*/
    public long lastPosition = 0;
    /**
     * Half of frameLength. A packet within this of the playhead counts as due.
     */
    private int tolerance = 0;
    private boolean paused = false;
    private Thread worker = null;
    private String name = null;
    /**
     * Timestamp of the first packet decoded by run(). adjustClock adds it to the reported time.
     */
    private long packetTime = 0;
    private long offset = 0;
    /**
     * Sampled once at construction. Later changes to channel readiness are not seen.
     */
    private final boolean timelineValid;
    /**
     * Net correction applied so far. adjustClock subtracts its integer part from the target.
     */
    private float drift = 0;
    /**
     * Positive: packets to replace with silence. Negative: packets to jump ahead. Zero: no
     * correction pending.
     */
    private int pendingSkip = 0;
    /**
     * -1 means none. Otherwise, packets before this timestamp are decoded and discarded.
     */
    private long pendingTarget = 0;
    private boolean speedAdjusted = false;

    /**
     * Constructor: Create worker to decode PCM Samples.
     *
     * @param source RingBufferStream
     * @param sink Base Descriptor
     * @param timeline Timeline
     * @param listener Controllable
     */
    public AbstractPcmDecoder(RingBufferStream source, BaseDescriptor sink, Timeline timeline, Controllable listener) throws IOException {
        this.endOfStream = false;
        this.samplesPerMs = 0;
        this.frameLength = 0;
        this.position = 0;
        // -1 so that a first packet at timestamp 0 is not dropped as already played.
        this.lastPosition = -1;
        this.tolerance = 0;
        this.paused = false;
        this.pendingTarget = -1;
        this.source = source;
        this.sink = sink;
        this.timeline = timeline;
        this.listener = listener;
        this.trackId = source.getTrackId();
        if (listener != null) {
            listener.attach(this);
        }
        this.timelineValid = timeline.isChannelReady(this.trackId);
    }

    /**
     * Sets the paused flag.
     *
     * @param pause boolean
     */
    public void setPaused(boolean pause) {
        this.paused = pause;
    }

    /**
     * Adjust the clock based on A/V Sync
     *
     * @param time long
     */
    public void adjustClock(long time) {
        // If the timeline accepts channel sync and speed is normal, the timeline corrects itself.
        // Otherwise the decoder schedules a packet-level correction.
        if(this.timelineValid && !this.speedAdjusted) {
            this.timeline.syncChannel(this.trackId, time + this.packetTime, 60L);
        } else {
            // A correction is still being applied, so another is not stacked on it.
            if(this.pendingSkip != 0) {
                return;
            }
            long target = time + this.packetTime - (long)((int)this.drift);
            long delay = this.timeline.getDelay(target, this.trackId);
            if(delay >= 1000000L) {
                return;
            }

            // Offsets strictly inside plus or minus 60 need no correction.
            if (delay < 60L && delay > -60L)
                return;
            // Converts the delay to whole packets, truncated. For example, delay 130 with
            // samplesPerMs 26.12 gives 4.
            this.pendingSkip = (int)(delay / this.samplesPerMs);
        }

    }

    /**
     * Decodes one packet into {@link #pcm}.
     *
     * @param block AudioFrame
     * @return number of samples produced, or -1 on failure
     */
    public abstract int decodePacket(AudioFrame block);

    /**
     * Produces the next run of samples: decodes a due packet, inserts silence
     * while lagging or starved, and skips packets while catching up.
     *
     * @return number of samples available, or -1 when nothing can be produced
     */
    private final int fillSamples() {
        boolean ready = false;
        int rc = -1;
        boolean skipping = false;
        boolean starved = false;

        // A pending correction is applied first. A positive count yields one silent packet per
        // call, and a negative count moves the playhead at once.
        if(this.pendingSkip != 0) {
            if(this.pendingSkip > 0) {
                ready = true;
                skipping = true;
                --this.pendingSkip;
                // The correction is recorded so the next adjustClock target allows for it.
                this.drift += this.samplesPerMs ;
            } else {
                // For example, pendingSkip -5 with samplesPerMs 26.12 gives ahead 130.
                int ahead = (int) (-this.pendingSkip * this.samplesPerMs);
                // A large jump moves the playhead directly and drops everything before it. A small
                // one decodes and discards packets up to the target.
                if (ahead > 120L) {
                    this.position += (long) ahead;
                    this.lastPosition = this.position - (long) this.frameLength;
                } else {
                    this.pendingTarget = this.position + (long) ahead;
                }

                this.drift += (float) this.pendingSkip * this.samplesPerMs ;
                this.pendingSkip = 0;
            }
        }

        try {
            while(!ready && !this.stopRequested) {
                int count = this.source.blockCount();
                if(count < 0) {
                    break;
                }

                // With the buffer empty, the loop polls every 9 ms while the delay at the playhead
                // exceeds 50. Otherwise it is starved and emits silence.
                if(count == 0) {
                    long delay = this.timeline.getDelay(this.position, this.source.getTrackId());
                    if(delay > 50L) {
                        try {
                            Thread.sleep(9L);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }

                    starved = true;
                } else {
                    AudioFrame nextBlock = this.source.nextBlock();
                    if (nextBlock != null) {
                        // Packets at or before the last emitted timestamp are discarded, and codec
                        // state is reset.
                        if (nextBlock.timestamp <= this.lastPosition + (long) (this.tolerance / 2)) {
                            this.source.takeBlock();
                            this.onDrain();
                            continue;
                        }
                        if (this.pendingTarget == -1L) {
                            ready = true;
                            continue;
                        }
                        if (nextBlock.timestamp >= this.pendingTarget - (long) (this.tolerance / 2)) {
                            ready = true;
                            this.pendingTarget = -1L;
                            continue;
                        }
                        // Decoded only to advance codec state. These samples are not returned from
                        // this path.
                        AudioFrame taken = this.source.takeBlock();
                        if (taken != null) {
                            this.lastPosition = taken.timestamp;
                            this.position = taken.timestamp
                                    + (long) this.frameLength;
                            this.decodePacket(taken);
                        }
                        continue;
                    }
                }
                // Reached when starved, or when packets are counted but nextBlock returns null.
                break;
            }

            // A stop was requested or the source ended, and there is nothing to emit.
            if(!ready && !skipping && !starved) {
                return rc;
            }

            if(!skipping && !starved) {
                AudioFrame nextBlock = this.source.nextBlock();
                if (nextBlock != null) {
                    long nextPos = nextBlock.timestamp;
                    // The packet is due within tolerance, so the playhead moves to its end.
                    if (nextPos <= this.position + (long) this.tolerance) {
                        AudioFrame taken = this.source.takeBlock();
                        int newSamples = this.decodePacket(taken);
                        if (newSamples > 0) {
                            this.lastPosition = nextPos;
                            this.position = nextPos
                                    + (long) this.frameLength;
                            rc = newSamples;
                            this.bufferCleared = false;
                            return rc;
                        }
                        // Decoding produced no samples, so the timeline is kept moving with one
                        // packet of silence.
                        rc = this.emitSilence();
                        this.lastPosition = this.position;
                        this.position += (long) this.frameLength;
                        return rc;
                    }
                    // The next packet is still in the future. It stays queued while one packet of
                    // silence plays.
                    this.onDrain();
                    rc = this.emitSilence();
                    this.lastPosition = this.position;
                    this.position += (long) this.frameLength;
                }
                return rc;
            }

            // Skipping or starved. Only starvation advances the playhead; a skip holds it so the
            // timeline catches up.
            rc = this.emitSilence();
            if (starved) {
                this.lastPosition = this.position;
                this.position += this.frameLength;
            }
            return rc;
        } catch (IOException ex) {
            return -1;
        }
    }

    /**
     * Produces one packet of zeros. pcm must hold at least getSampleCount() samples.
     */
    private final int emitSilence() {
        int count = this.getSampleCount();
        if(!this.bufferCleared) {
            for(int i = 0; i < count; this.pcm[i++] = 0) {
                ;
            }

            this.bufferCleared = true;
        }

        this.readPos = 0;
        this.available = count;
        return count;
    }

    /**
     * Method to get simple class name from full class name.
     *
     * @param obj Object
     * @return Simple Class name
     */
    public static final String simpleName(Object obj) {
        String name = obj.getClass().getName();
        // 46 is '.'. A class with no package keeps its whole name because lastIndexOf returns -1.
        return name.substring(name.lastIndexOf(46) + 1);
    }

    /**
     * Nominal PCM samples produced by one packet.
     *
     * @return Sample Count per packet.
     */
    public abstract int getSampleCount();

    /**
     * Get header.
     *
     * @return AudioHeader
     */
    public AudioHeader getFormat() {
        return this.format;
    }

    /**
     * Called when a packet is dropped or skipped; subclasses may reset codec
     * state here.
     */
    public void onDrain() {}

    /**
     * Copies decoded samples into the given array, decoding more as needed.
     *
     * @param out destination array
     * @param pos offset to put data
     * @param count number of samples wanted
     * @return number of samples copied, or -1 at end of stream
     * @throws IOException
     */
    public int readSamples(short[] out, int pos, int count) throws IOException {
        // Once end of stream is latched, every call returns -1.
        if(this.endOfStream) {
            return -1;
        } else {
            int copied = 0;
            int current = pos;

            while(count > 0) {
                // Refills only when the current run is used up. A failed fill latches end of
                // stream.
                if(this.available != 0 || this.fillSamples() != -1) {
                    try {
                        // The whole run fits, so it is copied and the loop asks for more.
                        if(this.available <= count) {
                            System.arraycopy(this.pcm, this.readPos, out, current, this.available);
                            count -= this.available;
                            current += this.available;
                            this.readPos = 0;
                            this.available = 0;
                            continue;
                        }

                        // Partial copy. The remainder is kept for the next call.
                        System.arraycopy(this.pcm, this.readPos, out, current, count);
                        this.readPos += count;
                        this.available -= count;
                        current += count;
                        count = 0;
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    continue;
                }

                this.endOfStream = true;
                break;
            }

            copied = current - pos;
            // A partial count is returned first. -1 is returned only when nothing was copied.
            if(this.endOfStream && copied == 0) {
                copied = -1;
            }

            return copied;
        }
    }

    /** Decodes the first packet, then registers with the listener and the timeline. */
    public final void run() {
        // Packets that decode to no samples are skipped. A decode result of -1 ends the worker
        // without registering.
        try {
            AudioFrame frame = null;
            int decoded = 0;
            while (true) {
                frame = source.takeBlock();
                if (frame != null) {
                    packetTime = frame.timestamp;
                    decoded = decodePacket(frame);
                    if(decoded == -1) {
                        throw new IOException();
                    }
                    if (!stopRequested) {
                        if (decoded <= 0) {
                            continue;
                        }
                    } else {
                        // A stop was requested, so the worker falls through without registering.
                        frame = null;
                    }
                }

                if(frame != null) {
                    // Seeds the playhead from the first decoded packet so fillSamples continues
                    // right after it.
                    this.position = frame.timestamp + (long)this.frameLength;
                    this.lastPosition = frame.timestamp;
                    if (this.listener != null) {
                        this.listener.handle(null, this);
                        this.listener.enable();
                    }
                    if(!this.stopRequested) {
                        this.timeline.addListener(this, this.source.getTrackId());
                        // The start time is shifted back by the offset from setOffset.
                        this.timeline.tryStart(frame.timestamp - this.offset, this.source.getTrackId());
                        if(!this.stopRequested && this.listener != null) {
                            this.listener.onStart();
                        }
                    }
                }
                break;
            }
        } catch (Exception e) {
        } finally {
            // Cleared on every exit path.
            this.worker = null;
        }

    }

    /**
     * Starts the worker thread.
     */
    public final void start(String name) {
        this.worker = new Thread(this);
        this.worker.start();

        try {
            // Priority is one above the creator's. A value above the maximum throws, which is
            // ignored.
            this.worker.setPriority(this.worker.getPriority() + 1);
        } catch (Exception ignored) {
        }

    }

    /**
     * Sets the packet duration and derives the rounded length and tolerance.
     *
     * @param rate packet duration
     */
    public final void setSamplesPerMs(float rate) {
        this.samplesPerMs = rate;
        // For example, rate 26.12 gives frameLength 26 and tolerance 13.
        this.frameLength = Math.round(rate);
        this.tolerance = this.frameLength / 2;
    }

    /**
     * Stores the name and aborts the source buffer.
     *
     * @param newName String
     */
    public void setName(String newName) {
        if(newName == null) {
            newName = "Unknown";
        }

        this.name = newName;
        this.source.abort();
    }

    /**
     * Marks the speed as adjusted for any value other than 0 or 1.
     *
     * @param speed Speed of audio
     * @return always true
     */
    public final boolean setSpeed(double speed) {
        // Any value other than 0 or 1 latches speedAdjusted. It is never reset, so adjustClock
        // stays on packet corrections.
        return (speed != 1 && speed != 0)?(this.speedAdjusted = true):true;
    }

    /**
     * Set the offset in time line
     *
     * @param offset Offset in milliseconds.
     */
    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Set the header info like BPS, Channels, Sample Rate etc
     *
     * @param format
     */
    public void setFormat(AudioHeader format) {
        this.format = format;
    }

    /** Closes the source and waits for the worker thread to finish. */
    public final void stop() {
        try {
            // The source is closed before the stop flag is set. Close failures are ignored.
            this.source.close();
        } catch (Exception ignored) {
        }

        Thread thread = this.worker;
        this.stopRequested = true;
        if(thread != null) {
            // Waits with no limit. Each round notifies the channel before joining for 49 ms.
            while(thread.isAlive()) {
                this.timeline.notifyChannel(this.trackId);

                try {
                    thread.join(49L);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Runs only after any worker has ended.
        this.timeline.removeChannel(this.trackId);

    }

    /**
     * Passes an output clock to the timeline.
     */
    public void attachSink(Clock clock, int sampleRate) {
        this.timeline.applyOutput(clock, sampleRate);
    }
}
