/*
 * Moves audio frames from a MediaFileParser to an AudioSink on a worker thread launched by start.
 * run waits until a source is set, then writes each frame with its timestamp, optionally giving
 * the sink the first frame's time first. It signals end of stream in its finally block. After the
 * first call, stop returns at once; the first call waits until the worker has ended.
 */
package media.player.impl;

import java.io.IOException;

public class PlaybackPump implements Channel,Runnable {
    private MediaFileParser source = null;
    private AudioSink sink = null;
    private volatile boolean stopped = false;
    private Thread worker = null;
    private boolean signalFirst = false;
    private long timestamp = 0;

    public PlaybackPump(MediaFileParser source, boolean signalFirst) throws IOException {
        this.source = source;
        this.signalFirst = signalFirst;
    }

    public void stop() {
        if(stopped) return;
        else stopped = true;

        // Source and sink are shut down before waiting for the worker; failures here are ignored.
        if(source != null) { try { source.close(); } catch(Exception ex) {} }
        if(sink != null) { try { sink.abort(); } catch(Exception ex) {} }

        final Thread t = worker;
        if(t != null) {
            while(t.isAlive()) {
                try { t.join(49); } catch(InterruptedException ex) {}
            }
        }

        source = null;
    }

    public long getTimestamp() { return this.timestamp; }

    public void run() {
        boolean firstSent = false;

        try {
            while(! stopped && source == null) Thread.sleep(19);
            
            while(! stopped) {
                AudioFrame track = source.createTrack();
                // A null frame means the source has no more frames.
                if(stopped || track == null) break;

                if(signalFirst && ! firstSent) {
                    firstSent = true;
                    this.sink.setStartTime(track.timestamp);
                }
                this.sink.write(track.data, 0,track.length, track.timestamp, true);
                this.timestamp = track.timestamp;
            }
        } catch(Exception ex) {
        } finally {
            this.sink.endOfStream();
            this.worker = null;
        }
    }

    public void start(AudioSink sink) {
        this.sink = sink;
        this.worker = new Thread(this,"QTP");
        this.worker.start();
    }

    public void setSource(MediaFileParser source) { this.source = source; }
}
