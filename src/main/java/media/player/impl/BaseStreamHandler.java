/*
 * Common base for stream handlers. The constructor keeps the ring-buffer source, the timeline and
 * an optional listener, takes its id from the source's track id, and attaches itself to the
 * listener when there is one.
 */
package media.player.impl;

public abstract class BaseStreamHandler implements StreamHandler {
    private RingBufferStream source = null;
    private Timeline sink = null;
    private Controllable listener = null;
    private int id = 0;

    public BaseStreamHandler (RingBufferStream source, Timeline sink, Controllable listener) {
        this.source = source;
        this.sink = sink;
        this.listener = listener;
        this.id = source.getTrackId ();
        if (listener != null) {
            listener.attach (this);
        }
    }

    public abstract void stop();

    public void attachSink (Clock clock, int requestId) {
        sink.applyOutput (clock, requestId);
    }

}
