/*
 * Packet worker that copies four values from a StatusProvider into fields on each processed packet
 * and exposes them through the DecoderStatus getters. The provider is created once in the
 * constructor. If creating or initialising it throws, statsSource stays null and process leaves
 * the initial values in place: -1 for primary and secondary, false for the flags.
 */
package media.player.impl;

/**
 * Packet worker that mirrors the values reported by a status provider
 * after each packet.
 */
public class DecoderStats extends PacketWorker implements DecoderStatus {
    private int primary = 0;
    private int secondary = 0;
    private boolean keyFrame = false;
    private boolean interlaced = false;
    private StatusProvider statsSource = null;
    private Controllable listener4 = null;

    private static Class statsClass = null;
    private static boolean statsLoaded = false;

    public DecoderStats(RingBufferStream source, Timeline timeline, Controllable listener) {
        super(source, timeline, listener);

        this.primary = -1;
        this.secondary = -1;

        this.listener4 = listener;
        // listener must be non-null, since it is called without a check; it receives this worker
        // before the worker thread starts.
        this.listener4.handle(null, this);

        try {
            this.statsSource = (StatusProvider)statsClass.newInstance();
            this.statsSource.init();
            this.statsSource.setSource(null);
        } catch (Throwable ignored) {
        }

        // Started last, so process cannot run before the fields and the provider are set up.
        super.start((String)null);
    }

    @Override
    public void process(AudioFrame frame) {
        if(this.statsSource == null) {
            return;
        }

        this.secondary = this.statsSource.getSecondary();
        this.primary = this.statsSource.getPrimary();
        this.keyFrame = this.statsSource.isKeyFrame();
        this.interlaced = this.statsSource.isInterlaced();
    }

    public int getSecondary() {
        return this.secondary;
    }

    public Object getExtra() {
        return null;
    }

    public int getPrimary() {
        return this.primary;
    }

    public boolean isKeyFrame() {
        return this.keyFrame;
    }

    public boolean isInterlaced() {
        return this.interlaced;
    }

    public static void loadStatsClass() {
        if(statsLoaded) {
            return;
        }

        statsLoaded = true;
    }

    static {

        loadStatsClass();
    }
}
