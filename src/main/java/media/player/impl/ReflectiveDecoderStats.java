/*
 * Packet worker that copies four values from a StatusProvider into fields on each processed packet
 * and exposes them through the DecoderStatus getters. The provider class is resolved once, when
 * the class is loaded, and each instance creates its own provider. If that fails, statsSource
 * stays null and the values keep their initial -1 or false.
 */
package media.player.impl;

/**
 * Packet worker that mirrors the values reported by a status provider
 * after each packet; the provider class is looked up by name when available.
 */
public class ReflectiveDecoderStats extends PacketWorker implements DecoderStatus {
    private int primary = 0;
    private int secondary = 0;
    private boolean keyFrame = false;
    private boolean interlaced = false;
    private Object extra = null;
    private StatusProvider statsSource = null;
    private Controllable listener5 = null;

    private static Class statsClass = null;
    private static boolean statsLoaded = false;

    public ReflectiveDecoderStats(RingBufferStream source, Timeline timeline, Controllable listener) {
        super(source, timeline, listener);
        this.primary = -1;
        this.secondary = -1;
        this.listener5 = listener;
        // listener is used without a null check and receives this worker before its thread starts.
        this.listener5.handle(null, this);

        try {
            this.statsSource = (StatusProvider)statsClass.newInstance();
            this.statsSource.init();
            this.statsSource.setSource(null);
        } catch (Throwable ignored) {
        }

        // Started only after the provider is set up, so process sees its final value.
        super.start((String)null);
    }

    @Override
    public void process(AudioFrame audioFrame) {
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
        // The lookup is tried only when PlatformInfo.hasImageIo reports true, and the class is
        // kept only if a test instance is a StatusProvider whose isSupported returns true. Any
        // exception, including a missing class or a failed cast, leaves statsClass null.
        if(statsClass == null && PlatformInfo.hasImageIo()) {
            try {
                Class loaded = Class.forName("I4mi");
                Object object = loaded.newInstance();
                StatusProvider provider = (StatusProvider)object;
                boolean supported = provider.isSupported();
                if(supported) {
                    statsClass = loaded;
                }
            } catch (Exception ignored) {
            }
        }

    }

    static {
        loadStatsClass();
    }
}
