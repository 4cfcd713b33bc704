package media.player.impl;

public class PlaybackThread implements Host, Runnable {
    private StreamPlayer engine = null;
    private PlaybackController buffer = null;
    private PlaybackListener listener = null;
    private Thread worker = null;
    private volatile boolean stopRequested = false;
    private Sink source = null;
    private volatile boolean paused = false;
    private volatile boolean idle = false;
    private volatile boolean flushPending = false;
    private float targetFps = 0.0F;
    private long frameIntervalMs = 0L;
    private long fallbackIntervalMs = 0L;
    private boolean muted = false;
    private boolean scaling = false;
    private boolean speedScaling = false;
    private int width = 0;
    private int height = 0;

    public PlaybackThread(Sink sink) {
        this.targetFps = -1.0F;
        this.frameIntervalMs = 33L;
        this.fallbackIntervalMs = 33L;
        this.source = sink;
        this.buffer = new PlaybackController();
        this.engine = new StreamPlayer(this, true, this.buffer, sink);
        this.buffer.setStateHolder(this.engine);
    }

    public void stop() {
        if (this.worker != null) {
            this.stopRequested = true;
            while (this.worker.isAlive()) {
                try {
                    this.worker.join(49L);
                } catch (InterruptedException e) {
                }
            }
            this.worker = null;
        }
    }

    public float getBufferFill() {
        return this.buffer.getRate();
    }

    public float getTargetFps() {
        return this.targetFps;
    }

    public Playable getEngine() {
        return this.engine;
    }

    public boolean isBufferReady() {
        return this.buffer.isPlaying();
    }

    public Surface getBufferState() {
        return this.buffer.getFrame();
    }

    public boolean isBufferFull() {
        return this.buffer.isBuffering();
    }

    public void requestFlush() {
        this.flushPending = true;
    }

    private void syncBuffer() {
        PlaybackController playbackController = this.buffer;
        synchronized (playbackController.getState()) {
            boolean flushRequested = this.engine.isSyncing();
            this.buffer.refresh(flushRequested);
            this.engine.flushSync();
        }
    }

    public void cancelFlush() {
        this.flushPending = false;
    }

    @Override // java.lang.Runnable
    public void run() {
        long positionMs = 0;
        this.buffer.stopPlayback();
        while (!this.stopRequested) {
            if (!this.paused) {
                long frameStart = TimeSource.now();
                long clockTime = this.engine.getClockTime();
                if (clockTime != positionMs) {
                    positionMs = clockTime;
                    this.buffer.flushQueue();
                    this.engine.reportTime(clockTime);
                    this.engine.flushController();
                    this.engine.setPosition(clockTime);
                    this.engine.reportTime(clockTime);
                    this.engine.setPosition(clockTime);
                    while (!this.buffer.isEnded() && !this.stopRequested && !this.paused) {
                        try {
                            Thread.sleep(5L);
                        } catch (InterruptedException e) {
                        }
                    }
                    syncBuffer();
                } else {
                    if (this.flushPending) {
                        this.buffer.stopPlayback();
                    }
                    if (this.buffer.isPaused()) {
                        syncBuffer();
                    }
                }
                try {
                    if (!this.engine.hasMultipleItems() && this.buffer.isSeeking() && this.targetFps <= 0.0F) {
                        Thread.sleep(5L);
                    } else {
                        long elapsed = TimeSource.now() - frameStart;
                        if (this.targetFps > 0.0F) {
                            if (elapsed < this.frameIntervalMs) {
                                do {
                                    long remainingTime = this.frameIntervalMs - elapsed;
                                    Thread.sleep(remainingTime <= 100 ? TimeSource.decrementIfMultipleOfTen(remainingTime) : 99L);
                                    if (remainingTime > 100 && this.buffer.isPaused()) {
                                        syncBuffer();
                                    }
                                    if (this.paused) {
                                        break;
                                    }
                                    if (remainingTime > 100) {
                                        elapsed = TimeSource.now() - frameStart;
                                    } else {
                                        elapsed = this.frameIntervalMs;
                                    }
                                } while (elapsed < this.frameIntervalMs && !this.stopRequested);
                            } else {
                                Thread.sleep(5L);
                            }
                        } else if (elapsed < this.frameIntervalMs) {
                            Thread.sleep(TimeSource.decrementIfMultipleOfTen(this.frameIntervalMs - elapsed));
                        } else if (elapsed > this.frameIntervalMs) {
                            Thread.sleep(5L);
                        }
                    }
                } catch (InterruptedException e2) {
                }
                this.idle = false;
            } else {
                this.buffer.stopPlayback();
                try {
                    Thread.sleep(9L);
                } catch (InterruptedException e3) {
                }
                if (this.buffer.isPaused()) {
                    syncBuffer();
                }
                positionMs = 0;
                this.idle = true;
            }
        }
        this.engine.reset();
        syncBuffer();
        try {
            Thread.sleep(25L);
        } catch (InterruptedException e4) {
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyEvent(int positionMs, int durationMs) {
        if (this.listener != null) {
            this.listener.setVideoSize(positionMs, durationMs);
        }
    }

    public void setTargetFps(float fps) {
        if (fps > 0.0f) {
            this.targetFps = fps;
            this.frameIntervalMs = (long) (1000.0d / fps);
        } else {
            this.targetFps = -1.0F;
            this.frameIntervalMs = 33L;
            this.fallbackIntervalMs = 33L;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.listener != null) {
            this.listener.setMetricsFlag(enabled);
        }
    }

    @Override
    public void setBufferFlag(boolean active) {
        this.buffer.setPaused(active);
    }

    @Override
    public void setBufferReady(boolean ready) {
        this.buffer.setSeeking(ready);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    public void setSpeedScaling(boolean speedScaling) {
        this.speedScaling = speedScaling;
    }

    public void start() {
        this.engine.restart();
        this.flushPending = false;
        this.paused = false;
        if (this.worker == null) {
            this.stopRequested = false;
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    public void pause() {
        this.flushPending = false;
        this.idle = false;
        this.paused = true;
        if (this.worker != null) {
            while (!this.idle && this.worker.isAlive()) {
                try {
                    Thread.sleep(49L);
                } catch (InterruptedException e) {
                }
            }
            if (!this.worker.isAlive()) {
                this.worker = null;
            }
        }
        this.engine.detach();
    }
}
